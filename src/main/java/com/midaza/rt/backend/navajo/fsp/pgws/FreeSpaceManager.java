package com.midaza.rt.backend.navajo.fsp.pgws;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.backend.Block;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.backend.RecordManager;
import com.midaza.rt.backend.navajo.fsp.FSPException;
import com.midaza.rt.backend.navajo.fsp.FreeSpaceManagementHint;

import java.io.IOException;

/**
 * PageMap free space manager.
 */
public class FreeSpaceManager implements com.midaza.rt.backend.navajo.fsp.FreeSpaceManager {

	/** Class version id */
	private static final int VERSION_ID = 1;

	/** Short name */
	public static final java.lang.String SHORT_NAME = "pgws";

	/** Unique free space manager ID */
	public static final int FREE_SPACE = 1;

	/** Highest block ID */
	private int highestBlockId = 0;

	/** Number of free blocks */
	protected int numFreeBlocks = 0;

	/** Record manager instance */
	protected RecordManager recMngr = null;

	/** Page map.  Stores free block information. */
	private CachingPageTree pageMap = null;

	/**
	 * Shared empty result for null hints, so that case allocates nothing.
	 */
	private static final int[] NO_HINTS = new int[0];
	/**
	 * Reused and refilled on every call with exactly two hints, so a result from getPageCandidates
	 * is only valid until the next call.
	 */
	private static final int[] TWO_HINTS = new int[2];

	private static final boolean DEBUG = false;

	public FreeSpaceManager() {
	}

	public FreeSpaceManager(RecordManager recMngr) {
		init(recMngr);
	}

	/**
	 * Clears the free space manager.
	 */
	public final void clear(final int numFree, final int highest, final int clearPageMap) {
		// A negative argument leaves the matching field unchanged; zero or more sets it (or clears
		// the page map).
		if( numFree >= 0 )
			numFreeBlocks = numFree;

		if( highest >= 0 )
			highestBlockId = highest;

		if( clearPageMap >= 0 )
			pageMap.clear();
	}


	/**
	 * Pushes the block onto the head of its page's free list: its next link takes the old head,
	 * and the page then points at this block.
	 */
	public void freeBlock(final Block block, long transactionId) throws NavajoException {
		int pageId = recMngr.getPageID(block);
		int rawPageDesc = pageMap.getRawPageDescription(pageId, transactionId);

		final boolean hadFreeBlocks = PageDescription.getHasFreeBlocksFlag(rawPageDesc);
		int relFirstFreeBlock = PageDescription.getFirstFreeBlock(rawPageDesc);
		int firstFreeBlock = recMngr.mapRelative2Global(relFirstFreeBlock, pageId);

		if( hadFreeBlocks ) {
			// The old head is only linked when the page had free blocks; otherwise 0 ends the
			// list.
			block.setNextBlockId(firstFreeBlock);
			block.setType(1);
		}
		else {
			block.setNextBlockId(0);
			block.setType(1);
		}

		// set the appropriate fields in the page description
		int newPageDesc = PageDescription.setFirstFreeBlock(rawPageDesc, recMngr.mapGlobal2Relative(block.getBlockId(), pageId));
		newPageDesc = PageDescription.setHasFreeBlocksFlag(newPageDesc, true);

		// The page map must point at this block before it is flushed as the new list head.
		pageMap.setRawPageDescription(pageId, newPageDesc, transactionId);

		// free up the block on disk
		block.flush();
		numFreeBlocks++;
	}


	public void freeBlockList(final int head, int in_head_index, int in_tail_index, long transactionId) throws NavajoException {
		int blockId = head;
		Block block = null;

		while( blockId != 0 ) {
			block = recMngr.getBlock(transactionId, blockId, true);
			// Read the next id before freeBlock, because freeBlock overwrites the block's next
			// link with the page's old free head.
			blockId = block.getNextBlockId();
			freeBlock(block, transactionId);
		}
	}

	/**
	 * @param headBlock The head of the list to be freed.
	 * @param tailBlock The tail of the list to be freed.  This argument may be null.
	 * @param in_last_index The index from which blocks in the list are freed.  This is ignored.
	 * @param transactionId The transaction.
	 * @throws NavajoException Something went horribly bad.
	 */
	public void freeBlockList(final Block headBlock, final Block tailBlock, int in_last_index, long transactionId) throws NavajoException {
		Block curBlock = headBlock;
		int blockId = headBlock.getBlockId();

		// Only a 0 next id ends the walk; reaching the tail does not stop it.
		while( blockId != 0 ) {
			blockId = curBlock.getNextBlockId();
			freeBlock(curBlock, transactionId);

			// Reuses the caller's tail object instead of fetching the same block again.
			if( tailBlock != null && blockId == tailBlock.getBlockId() ) {
				// We've reached the assigned tail.
				// This avoids reading in the tail a second time.
				curBlock = tailBlock;
			}
			else if( blockId != 0 ) {
				curBlock = recMngr.getBlock(transactionId, blockId, true);
			}
		}
	}


	public Block getBlock(long transactionId) throws NavajoException {
		return getBlock(transactionId, null);
	}


	public Block getBlock(long transactionId, FreeSpaceManagementHint[] hints) throws NavajoException {
		Block block = null;

		// With no free blocks, the address space grows by one block. The new block is not taken
		// from a free list, so numFreeBlocks stays 0.
		if( numFreeBlocks == 0 ) {
			highestBlockId = pageMap.expandAddressSpace(highestBlockId);
			block = recMngr.makeBlock(transactionId, highestBlockId, true, true);
			int pageId = recMngr.getPageID(block);
			// Gives the new block's page an entry in the page map.
			pageMap.expand(pageId, transactionId);

			return block;
		}

		// Hinted pages are tried first, then the page the page map reports as having free blocks.
		int[] candidates = getPageCandidates(transactionId, hints);
		for(int i = 0; i < candidates.length; i++) {
			if( (block = tryPage(candidates[i], transactionId)) != null )
				return block;
		}

		int pageId = pageMap.getFreeBlockPageID(transactionId);
		block = tryPage(pageId, transactionId);
		if( block != null )
			return block;

		// Only reached when the counter says blocks are free but no candidate page has its free
		// flag set.
		throw new NavajoException("Inconsistent free space map.  There should be "+numFreeBlocks+" free blocks, but none was found.  ");
	}

	public Block[] getBlock(long transactionId, FreeSpaceManagementHint[] hints, int count) throws NavajoException {
		// Zero or a negative count yields an empty array.
		if( count <= 0 )
			return new Block[0];

		Block[] freeBlocks = new Block[count];
		for(int i = 0; i < count; i++)
			freeBlocks[i] = getBlock(transactionId, hints);

		return freeBlocks;
	}


	public int getFirstFreeBlockId(long transactionId) throws NavajoException {
		// Reports the head of a free list without removing it; 0 means nothing is free.
		if( numFreeBlocks == 0 )
			return 0;

		int pageId = pageMap.getFreeBlockPageID(transactionId);
		int desc = pageMap.getRawPageDescription(pageId, transactionId);
		int relBlock = PageDescription.getFirstFreeBlock(desc);

		return recMngr.mapRelative2Global(relBlock, pageId);
	}

	public java.lang.String getName() {
		return SHORT_NAME;
	}

	public final int getNumberOfBlocks() {
		return highestBlockId;
	}

	/**
	 * Returns the number of free blocks within the Navajo repository.
	 *
	 * @return int The number of free blocks.
	 */
	public final int getNumberOfFreeBlocks() {
		return numFreeBlocks;
	}

	/**
	 * Returns a list of page candidates based on the free space management hints.
	 *
	 * @param hints The hints.  May be null.
	 * @return int[] The list of page candidates.
	 * @throws NavajoException Something went horribly bad.
	 */
	private int[] getPageCandidates(long transactionId, FreeSpaceManagementHint[] hints) throws NavajoException {
		// Null hints give no candidates, so getBlock goes straight to the page map.
		if( hints == null )
			return NO_HINTS;

		int numHints = hints.length;
		int[] hintPageIds = NO_HINTS;

		if( numHints == 2 )
			hintPageIds = TWO_HINTS;
		else
			hintPageIds = new int[numHints];

		for(int i = 0; i < numHints; i++)
			hintPageIds[i] = hints[i].mapHintToPageId();

		return hintPageIds;
	}


	public CachingPageTree getPageMap() {
		return pageMap;
	}

	public RecordManager getRecordManager() {
		return recMngr;
	}

	public int incrementBlockId(int blockId) {
		return pageMap.expandAddressSpace(blockId);
	}


	public void init(final RecordManager recMngr) {
		this.pageMap = null;
		this.highestBlockId = 0;
		this.numFreeBlocks = 0;
		this.recMngr = recMngr;
		this.pageMap = new CachingPageTree(recMngr);
	}


	/**
	 * Fields are read in the same order writeObject writes them: version, highest id, free count,
	 * page map.
	 */
	public void readObject(final DataInputStream in, long transactionId) throws IOException {
		final int version = in.readInt();
		if( version != VERSION_ID )
			throw new FSPException("Incompatible FreeSpaceManagerVersion.  Expected "+VERSION_ID+", found "+version);

		this.highestBlockId = in.readInt();
		this.numFreeBlocks = in.readInt();
		// recMngr must already be set, since the new page tree is built with it.
		this.pageMap = new CachingPageTree(recMngr);
		this.pageMap.readObject(in, transactionId);
	}


	public void setRecordManager(final RecordManager recMngr) {
		this.recMngr = recMngr;
		this.pageMap.setRecordManager(recMngr);
	}


	/**
	 * Pops the first free block of a page, or returns null when the page's free flag is clear.
	 */
	private Block tryPage(int pageId, long transactionId) throws NavajoException {
		int desc = pageMap.getRawPageDescription(pageId, transactionId);
		if( !PageDescription.getHasFreeBlocksFlag(desc) )
			return null;

		int relBlock = PageDescription.getFirstFreeBlock(desc);
		int globBlock = recMngr.mapRelative2Global(relBlock, pageId);
		// A valid free block lies in 1..highestBlockId; anything else means the map is corrupt.
		final boolean isBadMap = (globBlock <= 0) || (highestBlockId < globBlock);

		if( isBadMap ) {
			throw new NavajoException("Inconsistent free space map.  Trying to use a block that does not exist.  Page id "+(pageId+1)+", block id "+globBlock+PageDescription.toString(desc));
		}

		Block block = recMngr.makeBlock(transactionId, globBlock, true, false);
		int nextBlock = block.getNextBlockId();

		int nextRelBlock = recMngr.mapGlobal2Relative(nextBlock, pageId);
		// A 0 next link means this was the page's last free block, so the flag is cleared.
		boolean hasFreeBlocks = (nextBlock != 0);

		// Detaches the block from the free list before it is handed out.
		block.setNextBlockId(0);
		int newPageDesc = PageDescription.setFirstFreeBlock(desc, nextRelBlock);
		newPageDesc = PageDescription.setHasFreeBlocksFlag(newPageDesc, hasFreeBlocks);

		pageMap.setRawPageDescription(pageId, newPageDesc, transactionId);
		numFreeBlocks--;

		return block;
	}


	public void writeObject(final DataOutputStream out, long transactionId) throws IOException {
		out.writeInt(VERSION_ID);
		out.writeInt(this.highestBlockId);
		out.writeInt(this.numFreeBlocks);
		this.pageMap.writeObject(out, transactionId);
	}


}
