package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.backend.Block;
import com.midaza.rt.backend.navajo.backend.Record;
import com.midaza.rt.backend.navajo.backend.RecordManager;
import com.midaza.rt.backend.navajo.fsp.pgws.CachingPageTree;
import com.midaza.rt.backend.navajo.fsp.pgws.FreeSpaceManager;
import com.midaza.rt.backend.navajo.fsp.pgws.PageDescription;

import java.util.BitSet;

/**
 * Walks the free-space manager structures, marks each free block as used and reports conflicts and
 * bad types. The manager kind, "pgws" or "glbs", is chosen by name.
 */
class FSMCheck {
	CheckResult results_ = null;
	RecordManager recordMgr_;
	RecordCheckTool recordChecker;

	long xid_ = 0;

	transient int pageSize_;
	transient int blockSize_;
	transient int blocksPerPage_;
	transient int FSMType_ = 0;

	static final int FSM_TYPE_NONE = 0;
	static final int FSM_TYPE_GLBS = 1;
	static final int FSM_TYPE_PGWS = 2;

	transient int pagesPerFSMPage_ = 0;

	// check constructor
	FSMCheck(RecordManager rm, RecordCheckTool checker) {
		xid_ = 0;

		recordMgr_ = rm;
		recordChecker = checker;
		pageSize_ = recordMgr_.getPageSize();
		blockSize_ = recordMgr_.getBlockSize();
		blocksPerPage_ = pageSize_ / blockSize_;

		if (recordMgr_.getFreeSpaceManager().getName().equals("pgws")) {
			FSMType_ = FSM_TYPE_PGWS;
			// One int entry per page. Example: a 4096-byte page gives 1024 pages per FSM page.
			pagesPerFSMPage_ = pageSize_ / 4; // 4 is sizeof(integer)
		} else if (recordMgr_.getFreeSpaceManager().getName().equals("glbs")) {
			FSMType_ = FSM_TYPE_GLBS;
		}
	}

	void check(CheckResult r) throws NavajoException {
		results_ = r;

		int numberOfFreeBlocks = 0;

		numberOfFreeBlocks = recordMgr_.getNumberOfFreeBlocks();

		// Information and count errors are recorded only on the first FSM check, while blocks are
		// marked on every run.
		if (!results_.isCheckedFSM()) {
			results_.addInformation("num FSM blocks: " + numberOfFreeBlocks + " (reported)");
		}

		// count the free blocks known to the free space manager
		int numFSMBlocks = 0;
		if (FSMType_ == FSM_TYPE_PGWS) {
			numFSMBlocks = fsmPgwsStackCheck();
		} else if (FSMType_ == FSM_TYPE_GLBS) {
			numFSMBlocks = fsmGlbsCheck();
		} else {
			// Only pgws and glbs are supported; any other manager stops the check.
			throw new NavajoException("Unknown Free Space Manager: " + recordMgr_.getFreeSpaceManager().getClass()
					.getName());
		}

		if (!results_.isCheckedFSM()) {
			if (numFSMBlocks != numberOfFreeBlocks) {
				results_.addFSMCountError(numFSMBlocks, numberOfFreeBlocks);
			}
			results_.setCheckedFSM();
		}
	}

	/**
	 * Follows the glbs free list from the first free block through rec.next and returns how many
	 * blocks were visited.
	 */
	private final int fsmGlbsCheck() throws NavajoException {
		int numBlocks = 0;
		int numb = recordMgr_.getNumberOfBlocks();

		// NOTE: FROM HERE ON CHECK THE RECORDMANAGER FREESPACE DATA STRUCTURES
		// TO SEE IF THEY ARE CONSISTENT

		int freeIdx = recordMgr_.getFirstFreeBlockId(xid_);

		// 0 means the free list is empty.
		if (freeIdx == 0)
			return 0;

		Block freeBlk = recordMgr_.getBlock(xid_, freeIdx, false);
		if (freeBlk == null)
			return 0;

		Record rec = null;
		int recType = 0;

		rec = new Record(freeBlk, false);
		recType = rec.getType();

		while (freeBlk != null) {
			numBlocks++;

			if (!results_.isCheckedFSM() && freeBlk.getBlockId() > numb) {
				results_.addBlockIllegalType(freeBlk.getBlockId(), freeBlk.getType(), 1, -freeIdx, recType);
			}

			// CHECK IF THE FREEBLOCK IS CONFLICTING WITH ANOTHER RECORD
			if (!results_.setCheckedBlock(freeBlk.getBlockId())) {
				if (!results_.addBlockConflict(freeBlk.getBlockId(), freeBlk.getType(), 2, -freeIdx, recType)) {
					// Leaving the loop skips the release at its end, so the block is released
					// here.
					recordChecker.unget(freeBlk);
					break;
				}
			}

			// FREEBLOCK WITHOUT PROPER TYPE
			if (!results_.isCheckedFSM() && freeBlk.getType() != 1) {
				results_.addBlockIllegalType(freeBlk.getBlockId(), freeBlk.getType(), 2, -freeIdx, recType);
			}

			Block oldFreeBlk = freeBlk;
			// The next block is fetched before the current one is released.
			freeBlk = rec.next(xid_, freeBlk, false);

			recordChecker.unget(oldFreeBlk);
		}

		recordChecker.unget(rec);
		return numBlocks;
	}

	/**
	 * Scans every page description and skips pages set in p. Called with the pages already reached
	 * by the stack walk, so free blocks found here were not reached from the stack.
	 */
	private final int fsmPgwsCheck(BitSet p) throws NavajoException {
		int numBlocks = 0x0, numb;
		PageDescription pageDesc;
		CachingPageTree pgt;
		FreeSpaceManager fsm;

		fsm = (FreeSpaceManager) recordMgr_.getFreeSpaceManager();
		pgt = fsm.getPageMap();

		numb = recordMgr_.getNumberOfBlocks();
		pageDesc = new PageDescription(0);

		// FOR EVERY FSM _PAGE_ ON THE DATABASE, FOLLOW THE FREE BLOCK LINK
		int i = 0;

		do {
			if (p != null && p.get(i)) {
				// Already visited!
			} else {
				pageDesc.setPageDescription(pgt.readPageDescription(i, xid_));
				if (pageDesc.getHasFreeBlocksFlag()) {
					// GOT A FREE BLOCK HERE
					int pageBlocks = fsmPgwsPageCheck(i, pageDesc);
					numBlocks += pageBlocks;

					// This page shouldn't have any free blocks!!
					if (!results_.isCheckedFSM() && p != null && pageBlocks > 0) {
						results_.addPageFreeBlockError(i, pageBlocks);
					}
				}
			}

			i++;

			// The page after each multiple of pagesPerFSMPage_ is an FSM page and is skipped. With
			// 1024 that is pages 1, 1025, 2049 and so on.
			if ((i - 1) % pagesPerFSMPage_ == 0)
				i++; // Skip FSM Pages
		} while (i < numb / blocksPerPage_ + 1);

		return numBlocks;
	}

	private final int fsmPgwsPageCheck(int pi, PageDescription page) throws NavajoException {
		// CHECK FREE BLOCKS IN A PAGE
		int numberOfBlocks = 0, blockID = 0, numb;
		Block freeBlk;
		Record rec;
		int recType;

		numb = recordMgr_.getNumberOfBlocks();
		// The first free block is 1-based within the page. Example: 8 blocks per page, page 3,
		// first free 2 gives block 25.
		blockID = page.getFirstFreeBlock() - 1 + pi * blocksPerPage_;

		freeBlk = recordMgr_.getBlock(xid_, blockID, false);
		if (freeBlk == null)
			return 0;

		rec = new Record(freeBlk, false);
		recType = rec.getType();

		while (freeBlk != null) {
			// Page ids from getPageID are one more than the page index pi.
			if (!results_.isCheckedFSM() && recordMgr_.getPageID(freeBlk) != pi + 1) {
				results_.addPageIllegalEntry(pi, 2048, freeBlk.getBlockId());
			}

			if (!results_.isCheckedFSM() && freeBlk.getBlockId() > numb) {
				results_.addBlockIllegalType(freeBlk.getBlockId(), freeBlk.getType(), 1, -blockID, recType);
			}

			numberOfBlocks++;

			if (!results_.setCheckedBlock(freeBlk.getBlockId())) {
				if (!results_.addBlockConflict(freeBlk.getBlockId(), freeBlk.getType(), 2, -blockID, recType)) {
					recordChecker.unget(freeBlk);
					break;
				}
			}

			if (!results_.isCheckedFSM() && freeBlk.getType() != 1) {
				results_.addBlockIllegalType(freeBlk.getBlockId(), freeBlk.getType(), 2, -blockID, recType);
			}

			Block oldFreeBlk = freeBlk;
			freeBlk = rec.next(xid_, freeBlk, false);

			recordChecker.unget(oldFreeBlk);
		}

		recordChecker.unget(rec);
		return numberOfBlocks;
	}

	/**
	 * Walks the chain of BMRoot pages and, for each, its linked list of child pages, adding up
	 * their free blocks. p holds visited roots and p2 visited child pages.
	 */
	private final int fsmPgwsStackCheck() throws NavajoException {
		int numberOfBlocks = 0x0, numb;
		int nextPointer, curPointer;
		CachingPageTree pgt;
		FreeSpaceManager fsm;
		PageDescription page, childPage;
		BitSet p, p2;

		numb = recordMgr_.getNumberOfBlocks();
		fsm = (FreeSpaceManager) recordMgr_.getFreeSpaceManager();
		pgt = fsm.getPageMap();

		page = new PageDescription(0);
		childPage = new PageDescription(0);

		// Only the starting capacity is set here; BitSet grows as needed.
		p = new BitSet((numb / blocksPerPage_ + 1) / pagesPerFSMPage_ + 1);
		p2 = new BitSet(numb / blocksPerPage_ + 1);

		int bFirst = pgt.getFirstFreeBlockFSMPage(); // ACQUIRE THE FIRST
														// BMRoot PAGE
		int lFirst = pgt.mapFSPIdToRootPage(bFirst); // P: L(B)
		int l;

		// TERMINATE THE FREE BLOCK CHECK IF BFIRST IS BMRoot AND HAS HAD ALL
		// LINKS FOLLOWED
		do {
			l = pgt.mapFSPIdToRootPage(bFirst);

			// A repeated root is the only way out of the loop. A repeat of 0 is not reported as a
			// cycle.
			if (p.get(bFirst)) {
				// CYCLE DETECTED
				if (!results_.isCheckedFSM() && bFirst != 0) {
					results_.addPageCycle(lFirst, l);
				}

				if (!results_.isCheckedFSM()) {
					// On the first check, pages not reached by the stack walk are also scanned;
					// the count from that scan is dropped.
					fsmPgwsCheck(p2);
				}
				return numberOfBlocks;
			} else {
				p.set(bFirst);
			}

			// GET BMRoot PAGE FOR B AND L(B)
			page.setPageDescription(pgt.readPageDescription(l, xid_));

			if (page.getHasFreeBlocksFlag()) {
				// LOOK IN THE FREE BLOCKS LINKED LIST
				// GET FIRST FSM ID POINTER
				nextPointer = page.getNextPointer();

				// The list ends when a child's next pointer is 1.
				do {
					// ACQUIRE NEXT ENTRY IN BMRoot
					curPointer = nextPointer;
					// Turns a relative pointer into an absolute one. Example: l 1025 and pointer 3
					// give 1027.
					nextPointer = l + curPointer - 1; // Relative to absolute!

					// IS BM(X) IN THE FSM STACK OF BM(B)
					if (!results_.isCheckedFSM()
							&& (nextPointer < l - 1 || nextPointer > l - 1 + pagesPerFSMPage_)) {
						results_.addPageIllegalEntry(l, 1024, nextPointer);
					}

					// A child page already seen ends this list so the walk cannot loop; no error
					// is recorded.
					if (p2.get(nextPointer)) {
						// Cycle
						break;
					} else {
						p2.set(nextPointer);
					}

					// GET PAGE DESC. FOR ADDRESS BM(X)
					childPage.setPageDescription(pgt.readPageDescription(nextPointer, xid_));

					if (childPage.getHasFreeBlocksFlag()) {
						// Get Page Related Free Blocks
						numberOfBlocks += fsmPgwsPageCheck(nextPointer, childPage);
					}

					// GET NEXT POINTER
					nextPointer = childPage.getNextPointer();
				} while (nextPointer != 1);
			}

			// ACQUIRE THE NEXT FSM PAGE FROM THE FSM List
			bFirst = page.getFirstFreeBlock();
		} while (true);
	}
}
