package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Non-leaf entry: the key is always followed by an int sub-reference id.
 */
final class BTEntryNode extends BTEntry {
	/**
	 * Empty Node-type entry.
	 */
	protected BTEntryNode() { }

	/**
	 * Node-type entry with the given key and sub-reference id.
	 */
	protected BTEntryNode(BTKey key, int refId) {
		super(key, refId);
	}

	/**
	 * Reads the entry in from disk.
	 */
	protected final void readIn(BTree tree, DataInputStream str)
		throws IOException
	{
		super.readIn(tree, str);
		// Read after the key, matching the order writeOut uses.
		setSubRefId(str.readInt());
	}

	/**
	 * Writes the entry's data to disk.
	 */
	protected final void writeOut(BTree tree, DataOutputStream str)
		throws IOException
	{
		super.writeOut(tree, str);
		str.writeInt(getSubRefId());
	}
}
