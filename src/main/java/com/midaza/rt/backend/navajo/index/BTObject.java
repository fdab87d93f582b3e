package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * b-tree node.  It holds the b-tree entries of the node together with
 * its no-entry and right-hand node references.
 */
public class BTObject extends IndexObject {
	/**
	 * The storage id for an object of this type.
	 */
	public static final int DISK_TYPE = 72;

	/**
	 * Flag to determine whether or not to pad the root with empty
	 * entries.
	 */
	private static final boolean PAD_ROOT = false;


	/**
	 * Not part of the written data. It is set only by the constructor.
	 */
	private transient BTree curTree;

	/**
	 * 0 marks a leaf, and erase sets it to -1.
	 */
	private int level;
	/**
	 * Only non-leaf nodes store this on disk. Leaves read it back as 0.
	 */
	private int nilref;
	private int right;
	private int numEntries;
	private BTEntry[] entries;


	/**
	 * Creates an empty node of the given tree at the given level.
	 */
	protected BTObject(
		BTree tree, int id, int level, int nilref)
	{
		super(id);
		curTree = tree;

		this.level = level;
		numEntries = 0;
		// Holds one slot beyond getMaxEntries(), so an insert into a node already at the maximum
		// still fits.
		entries = new BTEntry[curTree.getMaxEntries()+1];
		this.nilref = nilref;
		this.right = 0;
	}


	/**
	 * Deletes the node from the specified index position.
	 */
	protected final BTEntry delete(int index) {
		if(index >= numEntries) {
			throw new IndexOutOfBoundsException(
				index +">="+ numEntries);
		}

		BTEntry tr = entries[index];

		numEntries--;
		// Shifts left over the removed slot, then clears the vacated last slot so it holds no
		// stale reference.
		for(int counter=index; counter<numEntries; counter++) {
			entries[counter] = entries[counter+1];
		}

		entries[numEntries] = null;

		return tr;
	}

	/**
	 * Erases this node from disk.
	 */
	protected final void erase(long saveId) throws NavajoException {
		level = -1;
		curTree.getMgr().eraseObject(saveId, this);
	}

	/**
	 * Finds the entry in this node (which is next to the entry in the
	 * child node), and stores that entry and its index in 'iter'.  If the
	 * child node is matched exactly in the entries, then the current entry
	 * index is stored.  Otherwise, the current entry index is the one
	 * for which the child entry would be next-to-last in the
	 * hierarchically sorted list.  Thus, the stored index may be
	 * negative if the child node is lower than all current entries.
	 * Returns true if an exact match was found.
	 */
	protected final boolean find(BTEntry searchEntry, IterData iter, int startIndex)
		throws IndexException {
		BTKey searchKey = searchEntry.getKey();
		BTEntry[] entries = this.entries;
		int start = startIndex;
		int end;
		int counter = start;
		int result = 1;

		// Binary search is used only from index 0 and when the tree has data or is unique.
		// Otherwise a linear scan stops at the first entry not below the search key, which matters
		// when equal keys repeat.
		if((startIndex > 0) || !(curTree.hasData() || curTree.isUnique())) {
			/* linear search is needed if we start from a specified
			   location, or if we don't know the structure of the
			   sub-entries pointed to by our entries.
			*/
			end = this.numEntries;
			for(; counter<end; counter++) {
				// result is the sign of the entry against the search key: positive when the entry
				// is greater.
				result = -searchKey.compare(entries[counter].getKey());
				if(result >= 0) {
					break;
				}
			}
		} else {
			/* Since we don't allow multiples, we can use a binary
			   search to find the sub-node.
			*/
			end = this.numEntries-1;
			while(end >= start) {
				counter = (start+end) >> 1;
				result = -searchKey.compare(entries[counter].getKey());
				// On an exact match both branches run, so start passes end and the loop ends on
				// that entry.
				if(result <= 0) {
					start = counter+1;
				}
				if(result >= 0) {
					end = counter-1;
				}
			}
		}

		// Steps back to the last entry not above the search key. With keys [10,20,30], a search
		// for 25 gives index 1, 20 gives 1 as an exact match, 35 gives 2, and 5 gives -1 with a
		// null entry. An empty node also yields -1.
		if((result > 0) || (counter == this.numEntries)) {
			counter--;
		}
		BTEntry entry = (counter >= 0 ? entries[counter] : null);
		iter.setAll(getDiskId(), entry, counter);

		return result == 0;
	}


	/**
	 * Returns BTObject.DISK_TYPE.
	 */
	protected final int getDiskType() {
		return DISK_TYPE;
	}


	/**
	 * Returns the entry at the specified index.
	 */
	protected final BTEntry getEntry(int entry) {
		return entries[entry];
	}


	/**
	 * Returns this node's level in the b-tree.
	 */
	protected final int getLevel() {
		return level;
	}

	/**
	 * Returns the no-entry node reference.
	 */
	protected final int getNilref() {
		return nilref;
	}


	/**
	 * Returns the current number of entries in the node.
	 */
	protected final int getNumEntries() {
		return numEntries;
	}


	/**
	 * Returns the right-hand node reference.
	 */
	protected final int getRight() {
		return right;
	}


	/**
	 * Inserts the entry in the specified position.  Assumes that there
	 * is room in the node.
	 */
	protected final void insert(BTEntry entry, int at) {
		if(at > numEntries) {
			throw new IndexOutOfBoundsException(
				at +">"+ numEntries);
		}

		// Shifts right from the end. 'at' may equal numEntries to append. There is no capacity
		// check, so numEntries must be below the array length.
		for(int counter=numEntries; counter>at; counter--) {
			entries[counter] = entries[counter-1];
		}

		entries[at] = entry;
		numEntries++;
	}

	/**
	 * Returns 'true' if the node has no entries, false otherwise.
	 */
	protected final boolean isEmpty() {
		// A non-leaf node with no entries but a nilref is not empty.
		return (nilref == 0) && (numEntries == 0);
	}


	/**
	 * Reads the node data in from the disk.
	 */
	protected final void readIn(DataInputStream str) throws IOException {
		int tableId = str.readInt();
		// data of another index is not read
		if(tableId != curTree.getIndexId()) {
			// The fields keep their constructor values, leaving a node with no entries.
			return;
		}

		level = str.readInt();
		right = str.readInt();

		// Layout: index id, level, right, nilref (non-leaf only), entry count, entries, then
		// padding that is not read back.
		if(level != 0) {
			nilref = str.readInt();
		} else {
			nilref = 0;
		}

		numEntries = str.readInt();
		int entry = 0;
		BTEntry tEntry;
		// The level picks the entry class, so it must be read before any entry.
		if(level != 0) {
			// non-leaf node -- each entry indicates a matching leaf node
			for(; entry<numEntries; entry++) {
				tEntry = new BTEntryNode();
				tEntry.readIn(curTree, str);
				entries[entry] = tEntry;
			}
		} else {
			// leaf node -- first element of each entry is the record id
			for(; entry<numEntries; entry++) {
				tEntry = new BTEntryLeaf();
				tEntry.readIn(curTree, str);
				entries[entry] = tEntry;
			}
		}
	}


	/**
	 * Sets the no-entry node reference.
	 */
	protected final void setNilRef(int newNilRef) {
		nilref = newNilRef;
	}

	/**
	 * Sets the right-hand node reference.
	 */
	protected final void setRight(int newRight) {
		right = newRight;
	}


	/**
	 * Writes the node to disk.
	 */
	protected final void store(long saveId, boolean storeSub, boolean asNew)
		throws NavajoException {
		curTree.getMgr().saveObject(saveId, this, storeSub, asNew);
	}


	/**
	 * Writes the node data to disk.
	 */
	protected final void writeOut(DataOutputStream str) throws IOException {
		// stuff common to all node/leaf entries
		str.writeInt(curTree.getIndexId());
		str.writeInt(level);
		str.writeInt(right);

		// link-specific output
		if(level != 0) {
			str.writeInt(nilref);
		}

		str.writeInt(numEntries);

		int entry = 0;
		while(entry < numEntries) {
			entries[entry].writeOut(curTree, str);
			entry++;
		}

		// pad non-empty, non-root nodes so that they are always the same size
		if((numEntries > 0) && (curTree.getRootId() != getDiskId())) {
			BTEntry ttr = entries[0];
			int maxEntries = curTree.getMaxEntries();
			while(entry < maxEntries) {
				ttr.writeOut(curTree, str);
				entry++;
			}
		}
	}
}
