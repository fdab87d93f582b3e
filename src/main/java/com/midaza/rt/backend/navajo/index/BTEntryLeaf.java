package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * An entry that resides in a b-tree leaf node, and includes some
 * extra key data for us.
 */
public final class BTEntryLeaf extends BTEntry {
	private BTKey userdata;


	/**
	 * Creates an empty entry.
	 */
	public BTEntryLeaf() { }

	/**
	 * Creates an entry with the given key and user data values.
	 */
	public BTEntryLeaf(BTKey key, BTKey userdata) {
		// Leaf entries start with sub-reference id 0, so writeOut stores their user data.
		super(key, 0);
		this.userdata = userdata;
	}


	/**
	 * Returns the user data from this entry.
	 */
	protected final BTKey getUserData() {
		return userdata;
	}

	/**
	 * Reads the entry in from disk.
	 */
	protected final void readIn(BTree tree, DataInputStream str)
		throws IOException
	{
		super.readIn(tree, str);
		// After the key comes: a boolean flag (non-unique trees only), then either an int
		// sub-reference id or the user data. Nothing follows when the tree has no data.
		if(tree.hasData()) {
			boolean saveRefId = false;
			// Unique trees carry no flag, so the reader always takes the user-data branch.
			if(!tree.isUnique()) {
				saveRefId = str.readBoolean();
			}
			if(saveRefId) {
				this.setSubRefId(str.readInt());
			} else {
				this.userdata = tree.makeDataReadIn(str);
			}
		}
	}

	/**
	 * Sets this entry's userdata.
	 */
	protected final void setUserData(BTKey data) {
		this.userdata = data;
	}

	/**
	 * Writes the entry's data to disk.
	 */
	protected final void writeOut(BTree tree, DataOutputStream str)
		throws IOException
	{
		super.writeOut(tree, str);
		if(tree.hasData()) {
			// userdata must be non-null whenever the id is 0. In a unique tree no flag is written,
			// and the reader expects user data here.
			boolean saveRefId = this.getSubRefId() != 0;
			if(!tree.isUnique()) {
				str.writeBoolean(saveRefId);
			}
			if(saveRefId) {
				str.writeInt(this.getSubRefId());
			} else {
				userdata.writeOut(str);
			}
		}
	}
}
