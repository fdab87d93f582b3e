package com.midaza.tools.ptjcheck;

/**
 * result details for errors/defects related to individual pages
 * (such as FSM pages)
 */
class ResultDetailPage extends CheckResultDetail
{
	/* ERROR FLAGS */
	static final int PAGE_FSM = 0x0400;
	/**
	 * These bits sit above the record flags (0x0040 to 0x0200) in ResultDetailRecord.
	 */
	static final int PAGE_USER = 0x0800;
	private static final int PAGE_HAS_FREE_BLOCK = 0x1000;
	private static final int PAGE_ILLEGAL_ENTRY = 0x2000;
	private static final int PAGE_CYCLE = 0x4000;

	private int illegal_entry = -1;
	private int other = -1;

	/**
	 * builds a result detail object
	 *
	 * @param id - id of the page for which this detail object stores infos
	 * @param type - type of the pate for which this detail objects stores infos
	 */
	ResultDetailPage(int id, int type)
	{
		super(id, type);
		// The type is also stored as a flag. A type of PAGE_FSM sets that bit, and print() uses it
		// to choose the FSMPage tag and the entry label.
		setFlag(type);
	}

	/**
	 * adds a fsm page cycle to the result detail object
	 *
	 * @param last - last element of the cyle
	 */
	void addCycle(int last)
	{
		setFlag(PAGE_CYCLE);
		// other is shared with addFreeBlockError, so whichever of the two is called last keeps its
		// value.
		other = last;
	}

	/**
	 * adds a fsm page free block defect to the result detail object
	 *
	 * @param blockno - the free block that shouldnt be on the page
	 */
	void addFreeBlockError(int blockno)
	{
		setFlag(PAGE_HAS_FREE_BLOCK);
		other = blockno;
	}

	/**
	 * adds an illegal entry on the page
	 *
	 * @param val - the illegal value on the page
	 */
	void addIllegalEntry(int val)
	{
		setFlag(PAGE_ILLEGAL_ENTRY);
		illegal_entry = val;
	}

	/**
	 * returns whether a result detail record of this page can be merged with
	 * another one (to reduce the n of result detail object during analysis)
	 *
	 * @return whether a result detail record can be merged with another one
	 */
	boolean mergable(CheckResultDetail detail)
	{
		if (detail == null || !(detail instanceof ResultDetailPage))
			return false;

		// A merge needs this id to follow the other's directly (for example 7 after 6) and every
		// other field to be equal. A run of identical pages can then print as one range.
		return (this.getId() == detail.getId()+1
			&& this.getType() == detail.getType()
			&& this.illegal_entry == ((ResultDetailPage) detail).illegal_entry
			&& this.other == ((ResultDetailPage) detail).other
			&& this.getFlags() == detail.getFlags());
	}

	/**
	 * returns a pretty printed repr of a result detail object
	 *
	 * @param newLine if true inserts newlines and indents
	 * @param last_id id of the last page for which the result detail objects of
	 * 	the same category was generated
	 * @param iNdent current indent level
	 * @return a pretty printed repr of a result detail object
	 */
	String print(boolean newLine, int last_id, int iNdent)
	{
		String tag = "Page";
		CheckResultBuffer res = new CheckResultBuffer(newLine, iNdent);

		if (getFlag(PAGE_FSM))
			tag = "FSMPage";

		// The range form is used only when last_id is greater than the id. toString passes -1, so
		// it always prints a single page.
		if (last_id > getId())
			res.beginScope(tag, getId(), last_id);
		else
			res.beginScope(tag, getId());

		if (getFlag(PAGE_CYCLE))
		{
			res.beginScope("FSMPageListCycle", other);
			res.appendScope("Page", other);
			res.endScope("FSMPageListCycle");
		}

		if (getFlag(PAGE_HAS_FREE_BLOCK))
			res.appendScope("FreeBlocksError");

		// The same illegal entry gets its label from the FSM flag: free page list on FSM pages,
		// free block list otherwise.
		if (getFlag(PAGE_ILLEGAL_ENTRY) && getFlag(PAGE_FSM))
			res.appendScope("IllegalFreePageListEntry", illegal_entry);
		if (getFlag(PAGE_ILLEGAL_ENTRY) && !getFlag(PAGE_FSM))
			res.appendScope("IllegalFreeBlockListEntry", illegal_entry);

		res.endScope(tag);

		return res.toString();
	}

	/**
	 * returns a pretty printed repr of a result detail object
	 *
	 * @return a pretty printed repr of a result detail object
	 * @see #print(boolean, int, int)
	 */
	public String toString()
	{
		return print(false, -1, 0);
	}
}
