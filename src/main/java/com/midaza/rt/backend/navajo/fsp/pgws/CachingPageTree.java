package com.midaza.rt.backend.navajo.fsp.pgws;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.backend.RecordManager;
import com.midaza.rt.backend.navajo.storage.NavajoStorage;
import com.midaza.rt.backend.navajo.storage.Slice;
import com.midaza.rt.util.container.MapOfIntToLong;
import com.midaza.rt.util.container.MapOfIntToObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Keeps a 4-byte description per page inside FSP pages. FSP k lies at byte pageSize + k * pageSize
 * * (pageSize / 4) and describes pageSize / 4 consecutive pages. Each FSP's root slot heads a
 * chain of pages with free blocks, and the root slots' FirstFreeBlock fields link the FSPs that
 * have such pages.
 */
public class CachingPageTree implements PageMap {

	private static final boolean DEBUG = false;

	private static final boolean DEBUG_FSP = false;

	private static final boolean DEBUG_ADDRESS = false;

	/**
	 * Zero-based index of the highest described page; stays MIN_VALUE until the first expand or
	 * readObject.
	 */
	private int maxPageNumber = Integer.MIN_VALUE;

	/**
	 * FSP id at the head of the list of FSPs whose chains hold free-block pages.
	 */
	private int firstFreeBlockFSMPage = 0;

	private transient int _pSize;

	private transient int _sSize;

	private transient boolean dirty = false;

	/**
	 * Terminates page chains. Its value equals the relative index of each FSP's root slot.
	 */
	public static final int NIL = 1;

	private static final int BYTES_PER_PAGE_DESCRIPTION = 4;

	private static final int ROOT_ENTRY = 4;

	protected RecordManager recMngr;

	private final int defaultCacheLimit = 1000;

	private final float fibonacci = 0.618034f;

	private final int initialSize = (162);

	private final int readCacheLimit = (defaultCacheLimit);

	private final int writeCacheLimit = (defaultCacheLimit);

	private final MapOfIntToLong pdWriteCache = new MapOfIntToLong(initialSize, fibonacci);

	private final MapOfIntToLong pdReadCache = new MapOfIntToLong(initialSize << 1, fibonacci);

	public CachingPageTree() {
		super();
	}

	public CachingPageTree(final RecordManager pRecMngr) {
		init(pRecMngr);
	}

	void clear() {
		firstFreeBlockFSMPage = 0;
	}

	private void clearCache() {
		pdReadCache.clear();
		pdWriteCache.clear();
	}

	/**
	 * Expands the tree at least such that the page with number
	 * <code>maxPageNumber</code> can be referenced. The page descriptions of
	 * all established pages in the expanded range are initialized.
	 * 
	 * @param maxPageNumber
	 *            the highest page number that needs to be referenced by the
	 *            tree.
	 * @param transId
	 *            current transaction ID
	 * 
	 * @exception NavajoException
	 *                on write error
	 */
	public void expand(int maxPageNumber, final long transId) throws NavajoException {

		maxPageNumber -= 1; // Page number 1 has id 0.
		if (maxPageNumber > this.maxPageNumber) {

			// If a new FSP has to be realized, check immediately whether
			// storage can be allocated for the new FSP area.
			if (maxPageNumber % (getPageSize() / 4) == 0) {

				// With 4096-byte pages this runs at indexes 0, 1024, 2048 and so on.
				final NavajoStorage st = recMngr.getStorage();
				st.ungetSlice(st.getSlice(mapPageIdToFSPSliceAddress(maxPageNumber), getSliceSize(), true, transId));
			}

			this.maxPageNumber = maxPageNumber;
			storePageDescription(maxPageNumber, PageDescription.makePageDescription(NIL, false, 0), transId);
		}
	}

	/**
	 * Returns the page ID of a page following <code>id</code> that is within
	 * the address space of current Free Space Tree (FST). Normally, this
	 * method always returns the ID of the next page.
	 * 
	 * @param id
	 *            a page id
	 * @return page ID at least <code>id</code>
	 */
	public int expandAddressSpace(int id) {
		final int pageSize = getPageSize();
		final int pagesPerFSP = pageSize / 4;
		final int slicesPerFSP = pageSize / getSliceSize();

		id += 1;

		// With 4096-byte pages and 512-byte slices, slicesPerFSP is 8 and one FSP area spans 8192
		// ids. Passing 6 returns 15, skipping ids 7 through 14, and the same skip recurs every
		// 8192 ids.
		if ((id + 1) % (slicesPerFSP * pagesPerFSP) == slicesPerFSP) {
			id += slicesPerFSP;
		}

		return id;
	}

	/**
	 * Walks this FSP's chain from its root, unlinking pages that no longer have free blocks.
	 * Returns the one-based number of the first page that still has some, or -1. When the chain
	 * runs out, the root's HasFreeBlocks flag is cleared so the next pushPage starts a new chain.
	 */
	private int findFreeBlockPageInFSMPage(final int fspPageNo, final long transId) throws NavajoException {
		final int rPage = mapFSPIdToRootPage(fspPageNo);
		int rDesc = retrievePageDescription(rPage, transId);
		int rPageNo = PageDescription.getNextPointer(rDesc);
		int gPageNo = mapR2G(fspPageNo, rPageNo);
		int freePageNo = -1;

		while (rPageNo != CachingPageTree.NIL && freePageNo == -1) {

			// gPageNo is zero-based; getRawPageDescription expects a one-based number.
			final int pd = getRawPageDescription(gPageNo + 1, transId);
			if (PageDescription.getHasFreeBlocksFlag(pd)) {
				freePageNo = gPageNo + 1;
			}
			else {

				// reset the pointer in the root page
				final int nextPageNo = PageDescription.getNextPointer(pd);
				int newRPageDesc = PageDescription.setNextPointer(rDesc, nextPageNo);

				// reset the pointer in the page
				setRawPageDescription(gPageNo + 1, PageDescription.setNextPointer(pd, CachingPageTree.NIL), transId);

				if (nextPageNo == CachingPageTree.NIL) {

					// unset HasFreeBlocks in root page.
					newRPageDesc = PageDescription.setHasFreeBlocksFlag(newRPageDesc, false);
				}
				storePageDescription(rPage, newRPageDesc, transId);
				rDesc = newRPageDesc;

				rPageNo = nextPageNo;
				gPageNo = mapR2G(fspPageNo, rPageNo);
			}
		}
		return freePageNo;
	}

	/**
	 * Returns the ID of the first FSM page with a free block.
	 * 
	 * @return page ID
	 */
	public int getFirstFreeBlockFSMPage() {
		return firstFreeBlockFSMPage;
	}

	/**
	 * Moves down the FSP list until some FSP yields a free-block page. If popFSMPage leaves the
	 * head unchanged, no progress is possible, so this throws instead of looping forever.
	 */
	public int getFreeBlockPageID(final long transId) throws NavajoException {
		int freeBlockPageId = -1;

		while (freeBlockPageId == -1) {
			freeBlockPageId = findFreeBlockPageInFSMPage(firstFreeBlockFSMPage, transId);
			final int oldFirstFSP = firstFreeBlockFSMPage;

			if (freeBlockPageId == -1) {

				popFSMPage(firstFreeBlockFSMPage, transId);

				if (oldFirstFSP == firstFreeBlockFSMPage) {
					throw new NavajoException("Inconsistent free space tree, reorganization necessary.");
				}
			}
		}

		return freeBlockPageId;
	}

	/**
	 * Returns the description of a page. Note that this method needn't have
	 * been called for all pages with an ID in the interval [0,getSize()].
	 * 
	 * @param pageNo
	 *            the page ID for which we request the description. The page ID
	 *            has to be in the interval [0,getSize()].
	 * @param transId
	 *            for the current transaction
	 * @return the page description for the page
	 * @exception NavajoException
	 *                on read error
	 */
	public PageDescription getPageDescription(final int pageNo, final long transId) throws NavajoException {

		return new PageDescription(getRawPageDescription(pageNo, transId));
	}

	private final int getPageSize() {
		return _pSize;
	}

	/**
	 * Returns the description of a page as stored in the form of 4 bytes in the
	 * Free Space Tree. Note that this method needn't have been called for all
	 * pages with an ID in the interval [0,getSize()].
	 * 
	 * @param pageNo
	 *            the page ID for which we request the description. The page ID
	 *            has to be in the interval [0,getSize()].
	 * @param transId
	 *            for the current transaction
	 * @return the page description for the page as stored in the Free Space
	 *         Tree
	 * @exception NavajoException
	 *                on read error
	 */
	public int getRawPageDescription(final int pageNo, final long transId) throws NavajoException {

		final int pno = pageNo - 1; // Page id starts with 1.
		if (pno > maxPageNumber) {
			throw new NavajoException("Page id too large:  requested page " + pno + ", maximum available " + maxPageNumber);
		}

		return retrievePageDescription(pno, transId);
	}

	public RecordManager getRecordManager() {
		return recMngr;
	}

	private final int getSliceSize() {
		return _sSize;
	}

	/**
	 * Sizes are cached here. Until init runs they are 0, and every mapping method throws
	 * ArithmeticException.
	 */
	public void init(final RecordManager pRecMngr) {
		recMngr = pRecMngr;
		_pSize = recMngr.getPageSize();
		_sSize = recMngr.getBlockSize();
	}

	/**
	 * Returns the page number of the root page in the FSP identified by
	 * <code>fspPageNo</code>.
	 * 
	 * @param fspPageNo
	 *            a valid page ID of an FSP page
	 * @return page number of the root page in the FSP
	 */
	public int mapFSPIdToRootPage(final int fspPageNo) {

		final int pageSize = getPageSize();
		final int sliceSize = getSliceSize();

		// The root slot of FSP k is zero-based index k * (pageSize / 4) + 1. With 4096-byte pages,
		// FSP 2's root is 2049.
		return fspPageNo * (pageSize / 4) + 1;
	}

	private int mapG2R(final int gPageNo) {
		return gPageNo % (getPageSize() / 4);
	}

	/**
	 * Maps a physical page ID to the slice address of the FSP slice containing
	 * the description of the page.
	 * 
	 * @param pageNo
	 *            an valid page ID
	 */
	private long mapPageIdToFSPSliceAddress(final int pageNo) {

		// With 4096-byte pages and 512-byte slices, index 1500 is in FSP 1 at byte 4,198,400, at
		// offset 1904 inside it. The slice therefore starts at 4,199,936 and the description sits
		// at offset 368 in it.
		final int pageSize = getPageSize();
		final int sliceSize = getSliceSize();

		final int pagesPerFSP = pageSize / 4;

		final int fspId = pageNo / pagesPerFSP; // FSP number
		final int pagePos = (pageNo % pagesPerFSP) * 4; // Byte offset

		final long adr = pageSize + (long) fspId * (long)pageSize * (long)(pageSize / 4);

		final int slicePos = pagePos / sliceSize; // relative slice in FSP
		final int posInSlice = pagePos % sliceSize; // Byte offset within
													// slice

		final long sliceAdr = adr + (long) slicePos * sliceSize; // Absolute
																	// slice
																	// address

		return sliceAdr;
	}

	private int mapPageToFSPId(final int pageNo) {
		final int pageSize = getPageSize();
		final int sliceSize = getSliceSize();

		return pageNo / (pageSize / 4);
	}

	private int mapPageToFSPSliceOffset(final int pageNo) {

		// Repeats the arithmetic of mapPageIdToFSPSliceAddress but returns only the offset within
		// the slice, so both must change together.
		final int pageSize = getPageSize();
		final int sliceSize = getSliceSize();

		final int pagesPerFSP = pageSize / 4;

		final int fspId = pageNo / pagesPerFSP; // FSP number
		final int pagePos = (pageNo % pagesPerFSP) * 4; // Byte offset in
														// FSP

		final long adr = pageSize + (long) fspId * (long)pageSize * (long)(pageSize / 4);

		final int slicePos = pagePos / sliceSize; // relative slice in FSP
		final int posInSlice = pagePos % sliceSize; // Byte offset within
													// slice

		final long sliceAdr = adr + (long) slicePos * sliceSize; // Absolute
																	// slice
																	// address

		return posInSlice;
	}

	private int mapPageToRootPage(final int pageNumber) {
		final int pageSize = getPageSize();
		final int sliceSize = getSliceSize();

		final int pagesPerFSP = pageSize / 4;

		return ((pageNumber / pagesPerFSP) * pagesPerFSP) + 1;
	}

	private int mapR2G(final int fspPageNo, final int rPageNo) {
		return fspPageNo * (getPageSize() / 4) + rPageNo;
	}

	private int popFSMPage(final int fspPageNo, final long transId) throws NavajoException {
		// The next FSP comes from this FSP's root FirstFreeBlock field, which pushPage set when
		// linking it in.
		firstFreeBlockFSMPage = PageDescription.getFirstFreeBlock(retrievePageDescription(mapFSPIdToRootPage(fspPageNo), transId));

		dirty = true;
		return firstFreeBlockFSMPage;
	}

	/**
	 * pageNo is zero-based. If the page's FSP has no chain yet, the FSP is first pushed onto the
	 * FSP list. The page then becomes the head of its FSP's page chain. Returns pDesc with its
	 * next pointer set, and the caller must store it.
	 */
	private int pushPage(final int pageNo, final int pDesc, final long transId) throws NavajoException {

		final int uPageNumber = pageNo;
		final int rootIdx = mapPageToRootPage(uPageNumber);
		int rDesc = retrievePageDescription(rootIdx, transId);
		if (!PageDescription.getHasFreeBlocksFlag(rDesc)) {

			// Create new fsm chain. Insert page at the head.
			rDesc = PageDescription.setNextPointer(PageDescription.setFirstFreeBlock(
				PageDescription.setHasFreeBlocksFlag(rDesc, true), firstFreeBlockFSMPage), CachingPageTree.NIL);
			firstFreeBlockFSMPage = mapPageToFSPId(uPageNumber);
			dirty = true;
		}

		// Get next reference to head of page chain (may be NIL but that's
		// fine) and plug into new page.
		final int nDesc = PageDescription.setNextPointer(pDesc, PageDescription.getNextPointer(rDesc));

		// push new page into head of page chain.
		storePageDescription(rootIdx, PageDescription.setNextPointer(rDesc, mapG2R(uPageNumber)), transId);

		return nDesc;
	}

	/**
	 * Must read the same two ints in the order writeObject writes them. Both caches are discarded,
	 * including descriptions not yet written.
	 */
	public void readObject(final DataInputStream is, final long transId) throws IOException {
		maxPageNumber = is.readInt();
		firstFreeBlockFSMPage = is.readInt();
		clearCache();
		dirty = false;
	}

	/**
	 * Reads the description of a page from the file.
	 * 
	 * @param pageNo
	 *            ID of a page that has already been introduced with
	 *            {@link #expand(int,long) expand}
	 * @param transId
	 *            for the current transaction
	 * @return raw description
	 */
	public int readPageDescription(final int pageNo, final long transId) throws NavajoException {

		final long pageSliceAddress = mapPageIdToFSPSliceAddress(pageNo);
		final Slice fspSlice = recMngr.getStorage().getSlice(pageSliceAddress, getSliceSize(), false, transId);

		final int pDesc = fspSlice.readInt(mapPageToFSPSliceOffset(pageNo));
		recMngr.getStorage().ungetSlice(fspSlice);
		return pDesc;
	}

	/**
	 * pageNo is zero-based. The write cache is checked first because it holds values newer than
	 * the read cache.
	 */
	private int retrievePageDescription(final int pageNo, final long transId) throws NavajoException {

		int pDesc = 0;
		if (pdWriteCache.containsKey(pageNo)) { // lookup in cache pdWriteCache
			pDesc = (int) pdWriteCache.get(pageNo);
		}
		else if (pdReadCache.containsKey(pageNo)) { // lookup in cache
														// pdReadCache
			pDesc = (int) pdReadCache.get(pageNo);
		}
		else {

			// Past the limit the whole read cache is dropped, not just old entries.
			if (pdReadCache.size() > readCacheLimit) {
				pdReadCache.clear();
			}

			pDesc = readPageDescription(pageNo, transId);
			pdReadCache.put(pageNo, pDesc);
		}

		return pDesc;
	}

	/**
	 * Sets a new PageDescription for a page. If the page is NO NEW_PAGE, a
	 * list of free pages goes through it and the page is appended
	 * 
	 * @param pageId
	 *            the ID of the page for which that description is set
	 * @param pageDesc
	 *            the new page description to be stored
	 * @param transId
	 *            for the current transaction
	 * @exception NavajoException
	 *                on write error
	 */
	public void setPageDescription(final int pageId, final PageDescription pageDesc, final long transId)
			throws NavajoException {

		setRawPageDescription(pageId, pageDesc.getPageDescription(), transId);
	}

	/**
	 * Sets a new PageDescription for a page.
	 * 
	 * @param pageNo
	 *            the ID of the page for which the description is set
	 * @param pDesc
	 *            the new page description to be stored
	 * @param transId
	 *            for the current transaction
	 * @exception NavajoException
	 *                on write error
	 */
	public void setRawPageDescription(final int pageNo, int pDesc, final long transId) throws NavajoException {

		// pageNo is one-based. Unlike getRawPageDescription, a number past the highest page
		// extends the range.
		dirty = true;
		final int pno = pageNo - 1;
		if (pno > maxPageNumber) {
			maxPageNumber = pno;
		}
		// Read before storing so a page newly gaining free blocks can be detected. It is pushed
		// only when its flag turns on and its old next pointer is NIL.
		final int oldPDesc = retrievePageDescription(pno, transId);

		/*
		 * If this page becomes a free block page, adjust the FSM
		 * chain.
		 */
		if (!PageDescription.getHasFreeBlocksFlag(oldPDesc) && PageDescription.getHasFreeBlocksFlag(pDesc)
				&& PageDescription.getNextPointer(oldPDesc) == CachingPageTree.NIL) {
			/*
			 * Push page.
			 */
			pDesc = pushPage(pno, pDesc, transId);
		}

		storePageDescription(pno, pDesc, transId);
	}

	public void setRecordManager(final RecordManager pRecMngr) {
		init(pRecMngr);
	}

	private void storePageDescription(final int pno, final int pDesc, final long transId) throws NavajoException {

		dirty = true;
		pdWriteCache.put(pno, pDesc);

		if (pdWriteCache.size() > writeCacheLimit) {
			writeCache(transId);
		}
	}

	public String toString() {
		String s = "<PageTree size =" + maxPageNumber + "\n          first=" + firstFreeBlockFSMPage;
		s += ">";
		return s;
	}

	/**
	 * Writes all page descriptions from the write cache to the file mapping
	 * area.
	 * 
	 * @param transId
	 *            for the current transaction
	 * @exception NavajoException
	 *                on write error
	 */
	public void writeCache(final long transId) throws NavajoException {

		// Groups pending descriptions by FSP so each FSP's slices are fetched once.
		final MapOfIntToObject fspCache = new MapOfIntToObject(100, fibonacci);

		MapOfIntToLong fspPDCache = null;
		int prevFspId = -1;

		// Pairing keys() with iterator() assumes both walk the map in the same order; a count
		// mismatch throws.
		final MapOfIntToLong.MapOfIntToLongIterator pnos = pdWriteCache.keys();
		final MapOfIntToLong.MapOfIntToLongIterator wcs = pdWriteCache.iterator();

		/*
		 * Distribute the cached pages over the FSP associated with them.
		 */
		while (pnos.hasNext()) {
			if (!wcs.hasNext()) {
				throw new NavajoException("Found more pages than descriptions");
			}
			final int pno = (int) pnos.nextLong();
			final int pDesc = (int) wcs.nextLong();
			// Copied into the read cache so the value stays visible after the write cache is
			// cleared below.
			pdReadCache.put(pno, pDesc);

			final int fspId = mapPageToFSPId(pno);

			if (fspCache.containsKey(fspId)) {
				fspPDCache = (MapOfIntToLong) fspCache.get(fspId);
			}
			else {
				fspPDCache = new MapOfIntToLong(100, fibonacci);
				fspCache.put(fspId, fspPDCache);
			}

			fspPDCache.put(pno, pDesc);
		}

		if (wcs.hasNext()) {
			throw new NavajoException("Found more descriptions than pages");
		}

		final NavajoStorage st = recMngr.getStorage();
		final int sSize = getSliceSize();
		final long pSize = getPageSize();
		final MapOfIntToObject slices = new MapOfIntToObject((int) ((1 + fibonacci) * pSize / sSize), fibonacci);
		Slice s = null;
		final Iterator iter = fspCache.iterator();

		/*
		 * Now write the pages belonging to the same FSP and thus get the
		 * same slice at about the same time. A HashTable will be used to
		 * keep track of open slices.
		 */
		while (iter.hasNext()) {

			fspPDCache = (MapOfIntToLong) iter.next(); // Get next FSP.
			final MapOfIntToLong.MapOfIntToLongIterator pns = fspPDCache.keys(); // Get
																					// page
																					// numbers
			final MapOfIntToLong.MapOfIntToLongIterator wc = fspPDCache.iterator(); // Get
																						// descriptions
			while (pns.hasNext()) {
				if (!wc.hasNext()) {
					throw new NavajoException("Found more pages than descriptions");
				}

				final int pno = (int) pns.nextLong();
				final int pDesc = (int) wc.nextLong();

				final long sliceAddress = mapPageIdToFSPSliceAddress(pno);

				// FSP addresses are multiples of the page size, so this equals slicePos * sSize.
				// That key is unique within one FSP only, which is why slices is cleared after
				// each FSP.
				final int relAddress = (int) (sliceAddress % pSize);
				if (slices.containsKey(relAddress)) {
					s = (Slice) slices.get(relAddress);

				}
				else {
					s = st.getSlice(sliceAddress, sSize, true, transId);
					slices.put(relAddress, s);
				}

				s.writeInt(mapPageToFSPSliceOffset(pno), pDesc);
			} // while
			if (wc.hasNext()) {
				throw new NavajoException("Found more descriptions than pages");
			}

			// return the slices back to the storage
			final Iterator sliceIter = slices.iterator();

			while (sliceIter.hasNext()) {
				final Slice sTemp = (Slice) sliceIter.next();
				st.ungetSlice(sTemp);
			}

			slices.clear(); // clear HashTable

		} // while
		// Reached only after every FSP was written; an exception leaves the write cache intact.
		pdWriteCache.clear();

	}

	public void writeObject(final DataOutputStream os, final long transId) throws IOException {

		os.writeInt(maxPageNumber);
		os.writeInt(firstFreeBlockFSMPage);
		// Descriptions reach storage only if something changed since the last readObject or
		// writeObject.
		if (dirty) {
			writeCache(transId);
			dirty = false;
		}

	}
}
