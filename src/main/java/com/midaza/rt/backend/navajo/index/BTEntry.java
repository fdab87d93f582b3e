package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * An entry in a b-tree node.  It has a key, and non-leaf entries have
 * a sub-reference id.
 */
public abstract class BTEntry {
	/**
	 * A value of 0 means no sub-reference. BTEntryLeaf.writeOut stores the user data only while
	 * this is 0.
	 */
	private BTKey key;
	private int refId;


	/**
	 * Creates an empty entry.
	 */
	protected BTEntry() { }

	/**
	 * Creates an entry with the given key and sub-reference id.
	 */
	protected BTEntry(BTKey key, int refId) {
		this.key = key;
		this.refId = refId;
	}

	/**
	 * Returns the comparison value of this key and o's key.
	 */
	public final int compare(BTEntry o) throws IndexException {
		// Delegates to the keys. The receiver's key class decides the order and casts o's key to
		// its own type.
		return this.key.compare(o.getKey());
	}


	/**
	 * Returns this entry's key.
	 */
	final BTKey getKey() {
		return key;
	}

	/**
	 * Returns this entry's sub-reference id.
	 */
	protected final int getSubRefId() {
		return refId;
	}

	/**
	 * Returns the user data from this entry.
	 */
	protected BTKey getUserData() {
		return null;
	}

	/**
	 * Reads the entry in from disk.
	 */
	protected void readIn(BTree tree, DataInputStream str) throws IOException {
		// Only the key is read here. Subclasses read their extra fields after this call, in the
		// same order writeOut writes them.
		key = tree.makeKeyReadIn(str);
	}

	/**
	 * Sets this entry's sub-reference id.
	 */
	protected final void setSubRefId(int refId) {
		this.refId = refId;
	}

	/**
	 * Sets the user data in this entry to 'data'.
	 */
	protected void setUserData(BTKey data) { }


	/**
	 * Set the user data (which we assume to be a Key) as the key in this
	 * entry.  This is primarily used for ordering sets of record ids.
	 */
	public final void setUserDataAsKey() {
		// getUserData must be read before setUserData(null) clears it. On an entry without user
		// data the key becomes null.
		key = getUserData();
		// Zero makes BTEntryLeaf.writeOut store user data rather than an id.
		refId = 0;
		setUserData(null);
	}


	/**
	 * Writes the entry's data to disk.
	 */
	protected void writeOut(BTree tree, DataOutputStream str)
		throws IOException
	{
		key.writeOut(str);
	}
}
