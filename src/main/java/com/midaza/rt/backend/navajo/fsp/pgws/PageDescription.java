package com.midaza.rt.backend.navajo.fsp.pgws;

import com.midaza.rt.backend.navajo.NavajoException;

/**
 * Describes a page in the repository.  A page description has the following format.
 *
 * <pre>
 * 31                15 14                        0
 * |-----------------|-|-------------------------|
 * |    next page    |h|  first block in page    |
 * |    0 - 131071   | | 0 - 16383               |
 * |-----------------|-|-------------------------|
 * </pre>
 *
 */
public final class PageDescription {

	/**
	 * Bits 0-13 hold the first free block (0..16383), bit 14 the free flag and bits 15-31 the next
	 * page.
	 */
	public static final int BLOCK_REFERENCE_MASK = 0x3FFF;
	public static final int FREE_BLOCK_FLAG_MASK = 0x4000;
	public static final int NEXT_POINTER_MASK = 0xFFFF8000;

	public static final int NEXT_POINTER_VALUE = 0x1FFFF;
	public static final int NEXT_POINTER_OFFSET = 15;

	/** Stores description for the page */
	private int pageDescripion;


	/**
	 * Constructs an instance.
	 *
	 * @param pageDesc The page description, usually in raw form.
	 */
	public PageDescription(int pageDesc) {
		pageDescripion = pageDesc;
	}

	/**
	 * Constructs an instance using the given components.
	 *
	 * @param nextPage The ID number of the next page, relative to the current page.
	 * @param hasFreeBlocks True if the page has free blocks.
	 * @param firstFreeBlock The blockId of the first free block in the page, relative to the current page.
	 */
	public PageDescription(int nextPage, boolean hasFreeBlocks, int firstFreeBlock) throws NavajoException {
		pageDescripion = makePageDescription(nextPage, hasFreeBlocks, firstFreeBlock);
	}


	public int getFirstFreeBlock() {
		return getFirstFreeBlock(pageDescripion);
	}

	/**
	 * Returns the blockId of the first free block in the page.
	 * This blockId is relative to the beginning of the page.
	 *
	 * @param pageDesc The raw page description
	 * @return int The first free block.
	 */
	public static int getFirstFreeBlock(int pageDesc) {
		return pageDesc & BLOCK_REFERENCE_MASK;
	}


	public boolean getHasFreeBlocksFlag() {
		return getHasFreeBlocksFlag(pageDescripion);
	}

	/**
	 * Returns true if the page has free blocks.
	 *
	 * @param pageDesc The raw page description
	 * @return boolean True if the page has free blocks, false otherwise.
	 */
	public static boolean getHasFreeBlocksFlag(int pageDesc) {
		return (pageDesc & FREE_BLOCK_FLAG_MASK) != 0;
	}


	public int getNextPointer() {
		return getNextPointer(pageDescripion);
	}

	/**
	 * Given a raw page description, figures out which page is next in the list.
	 * The ID number is relative to the current page.
	 *
	 * @param pageDesc The raw page description.
	 * @return int The page ID number of the next page.
	 */
	public static int getNextPointer(int pageDesc) {
		// Masking before the shift drops the flag and block bits.
		return (pageDesc & NEXT_POINTER_MASK) >>> NEXT_POINTER_OFFSET;
	}


	public int getPageDescription() {
		return pageDescripion;
	}

	/**
	 * Creates a raw page description using the given components.
	 *
	 * @param nextPage The ID number of the next page, relative to the current page.
	 * @param hasFreeBlocks True if the page has free blocks.
	 * @param firstFreeBlock The blockId of the first free block in the page, relative to the current page.
	 * @return int The raw page description.
	 */
	public static int makePageDescription(int nextPage, boolean hasFreeBlocks, int firstFreeBlock) throws NavajoException {
		// The three fields do not overlap, so setter order does not matter. For example, (1, true,
		// 5) gives 0x8000 | 0x4000 | 5 = 0xC005.
		int desc = setFirstFreeBlock(0, firstFreeBlock);
		desc = setHasFreeBlocksFlag(desc, hasFreeBlocks);
		desc = setNextPointer(desc, nextPage);
		return desc;
	}


	public void setFirstFreeBlock(int firstFree) throws NavajoException {
		pageDescripion = setFirstFreeBlock(pageDescripion, firstFree);
	}

	/**
	 * Sets the blockId of the first free block in the page.
	 * This blockId is relative to the beginning of the page.
	 *
	 * @param pageDesc The raw page description
	 * @param firstFreeBlock The blockId of the first free block in the page, relative to the current page.
	 * @return int The modified page description.
	 * @throws NavajoException Something went horribly bad.
	 */
	public static int setFirstFreeBlock(int pageDesc, int firstFreeBlock) throws NavajoException {
		// Rejects anything outside 0..16383, including negatives, whose high bits are set. For
		// example, 16384 (0x4000) throws.
		if( (firstFreeBlock & ~BLOCK_REFERENCE_MASK) != 0 )
			throw new NavajoException("Range error, first "+firstFreeBlock);

		// Only the block bits change; the flag and next page are kept.
		return (pageDesc & ~BLOCK_REFERENCE_MASK) | firstFreeBlock;
	}


	/**
	 * Has no range check and never throws.
	 */
	public static int setHasFreeBlocksFlag(int pageDesc, boolean hasFreeBlocks) {
		if( hasFreeBlocks )
			return pageDesc | FREE_BLOCK_FLAG_MASK;
		else
			return pageDesc & ~FREE_BLOCK_FLAG_MASK;
	}

	public void setHasFreeBlocksFlag(boolean hasFreeBlocks) {
		pageDescripion = setHasFreeBlocksFlag(pageDescripion, hasFreeBlocks);
	}


	public void setNextPointer(int nextPage) throws NavajoException {
		pageDescripion = setNextPointer(pageDescripion, nextPage);
	}

	/**
	 * Sets the page ID number that comes next in the list. The ID number is relative to the current page.
	 *
	 * @param pageDesc The raw page description.
	 * @param nextPage  The page ID number of the next page.
	 * @return int The modified page description.
	 * @throws NavajoException Something went horribly bad.
	 * @see #makePageDescription
	 */
	public static int setNextPointer(int pageDesc, int nextPage) throws NavajoException {
		// Accepts only 0..131071; negative values fail because their high bits are set.
		if( (nextPage & ~NEXT_POINTER_VALUE) != 0 )
			throw new NavajoException("Range error, next "+nextPage);

		// For example, nextPage 3 is stored as 3 << 15 = 0x18000.
		return (pageDesc & ~NEXT_POINTER_MASK) | (nextPage << NEXT_POINTER_OFFSET);
	}


	public void setPageDescription(int pageDesc) {
		this.pageDescripion = pageDesc;
	}

	public java.lang.String toString() {
		return toString(this.pageDescripion);
	}

	/**
	 * Return a human-readable string containing a page description.
	 *
	 * @return The page description.
	 */
	public static java.lang.String toString(int pageDesc) {
		return "<PageDescription, has free "+getHasFreeBlocksFlag(pageDesc)+
				", first block "+getFirstFreeBlock(pageDesc)+", next page "+
				getNextPointer(pageDesc)+">";
	}

}
