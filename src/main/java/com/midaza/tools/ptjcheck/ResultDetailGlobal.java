package com.midaza.tools.ptjcheck;

/**
 * result details for errors/defects related to global issues
 * (such as free block lists/filesize)
 */
class ResultDetailGlobal
{

	/* ERRORS */

	private int numFreeBlocks = -1;
	/**
	 * All counters start at -1, meaning "nothing recorded". Each has-check and print() test only
	 * the first field of a group for >= 0, so a negative actual value passed to an add method
	 * reads as no error.
	 */
	private int numFreeBlocksReported = -1;

	/* WARNINGS */
	private long fileSize = -1;
	private int pageSize = -1;

	/* PAGE COUNT ERROR */
	private int numPages = -1;
	private int numPagesNeeded = -1;
	private int numBlocks = -1;

	/**
	 * This starts at 0, not -1, because it is a plain tally that print() always writes, even when
	 * it is zero.
	 */
	private int numUnusedBlocks = 0;

 	/**
	 * adds a free block count error
	 *
	 * @param actual - the actual number of free blocks
	 * @param reported - the reported number of free blocks
	 */
	void addFSMCountError(int actual, int reported)
	{
		numFreeBlocks = actual;
		numFreeBlocksReported = reported;
	}

	/**
	 * adds a filesize warning
	 *
	 * @param filesize - the total size of the database file
	 * @param pagesize - the pagesize
	 */
	void addFileSizeWarning(long filesize, int pagesize)
	{
		this.fileSize = filesize;
		this.pageSize = pagesize;
	}

	/**
	 * adds a page count error (pages exceed filesize)
	 *
	 * @param actual - the actual number of pages
	 * @param required - the required number of pages for the filesize
	 * @param blocks - the number of blocks re by pt_pages[]
	 */
	void addPageCountError(int actual, int required, int blocks)
	{
		numPages = actual;
		numPagesNeeded = required;
		numBlocks = blocks;
	}

	/**
	 * adds an unused block
	 */
	void addUnused()
	{
		numUnusedBlocks++;
	}

	/**
	 * returns the number of free blocks found during analysis
	 *
	 * @return the number of free blocks found during analysis
	 */
	int getNumberOfFreeBlocks()
	{
		return numFreeBlocks;
	}

	/**
	 * returns whether the system has a filesize warning
	 *
	 * @return whether the system has a filesize warning
	 */
	boolean hasFileSizeWarning()
	{
		// Only fileSize decides this. The pageSize stored with it is never checked.
		return fileSize >= 0;
	}

	/**
	 * returns whether a system has a free block count error
	 *
	 * @return whether a system has a free block count error
	 */
	boolean hasFreeBlockCountError()
	{
		return numFreeBlocks >= 0;
	}

	/**
	 * returns whether a system has a page count error
	 *
	 * @return whether a system has a page count error
	 */
	boolean hasPageCountError()
	{
		return numPages >= 0;
	}

	/**
	 * returns a pretty printed representation of a global result detail object
	 *
	 * @param newLines - if true indents and separates with newlines
	 * @return a pretty printed representation of a global result detail object
	 */
	String print(boolean newLines)
	{
		int i = 1;
		CheckResultBuffer res = new CheckResultBuffer(newLines, i);
		int entries = 0;

		// The entries are counted before anything is written because beginListScope needs the
		// count up front. These three conditions must stay the same as the ones that write the
		// entries below.
		if (numFreeBlocks >= 0)
			entries++;
		if (fileSize >= 0)
			entries++;
		if (numPages >= 0)
			entries++;

		if (entries > 0)
		{
			res.beginListScope("GlobalDefects", entries);

			if (numFreeBlocks >= 0)
			{
				res.beginScope("FreeBlockCountError");
				res.appendFScope("NumberOfFreeBlocks", numFreeBlocks);
				res.appendFScope("NumberOfFreeBlocksReported", numFreeBlocksReported);
				res.endScope("FreeBlockCountError");
			}

			if (fileSize >= 0)
			{
				res.beginScope("FileSizeWarning");
				res.appendFScope("FileSize", fileSize);
				res.appendFScope("PageSize", pageSize);
				res.endScope("FileSizeWarning");
			}

			if (numPages >= 0)
			{
				res.beginScope("PageCountError");
				res.appendFScope("NumberOfPages", numPages);
				res.appendFScope("NumberOfPagesNeeded", numPagesNeeded);
				res.appendFScope("NumberOfBlocks", numBlocks);
				res.endScope("PageCountError");
			}

			res.endScope("GlobalDefects");
		}
		// This is written outside the GlobalDefects scope, so it appears even when no defect was
		// recorded.
		res.appendFScope("NumberOfUnusedBlocks", numUnusedBlocks);

		return res.toString();
	}

	/**
	 * returns a pretty printed represenation of a global result detail object
	 *
	 * @return a pretty printed represenation of a global result detail object
	 */
	public String toString()
	{
		return print(false);
	}
}
