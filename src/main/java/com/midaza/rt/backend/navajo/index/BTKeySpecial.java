package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Key with a constant/special data value(s).
 *
 * @see BTree
 */
public final class BTKeySpecial extends BTKey {
	/**
	 * Indicates a key which matches <b>all</b> other keys.
	 */
	public static final BTKeySpecial ANY = new BTKeySpecial("<any>");

	/**
	 * Indicates the lowest key in the b-tree.
	 */
	public static final BTKeySpecial START = new BTKeySpecial("<start>");

	/**
	 * Indicates the highest key in the b-tree.
	 */
	public static final BTKeySpecial END = new BTKeySpecial("<end>");


	/**
	 * Used by toString and in the exception messages.
	 */
	private final String name;


	/**
	 * Not used.
	 */
	private BTKeySpecial() {
		name = new StringBuffer("<anonymous ").append(
			super.toString()).append(">").toString();
	}

	/**
	 * Creates a special key with the given name.
	 */
	private BTKeySpecial(String name) {
		this.name = name;
	}


	/**
	 * Returns itself, since keys are immutable.
	 */
	public Object clone() {
		return this;
	}

	/**
	 * The comparison result is dependent on the special key itself.
	 */
	public int compare(BTKey key) throws IndexException {
		int tr;
		// ANY equals everything. START sorts below and END above every key but itself. Any other
		// instance is rejected.
		if(this == ANY) {
			tr = 0;
		} else if(this == START) {
			// START.compare returns -1 for every key but START, END included.
			tr = (key == START ? 0 : -1);
		} else if(this == END) {
			// END.compare returns 1 for every key but END, START included.
			tr = (key == END ? 0 : 1);
		} else {
			throw new IndexException(
				"Found invalid special key: "+ this);
		}

		return tr;
	}

	/**
	 * Returns 'null', no valid java value for a special key.
	 */
	public final Object getJavaValue() {
		return null;
	}


	/**
	 * Returns 'null'.
	 */
	protected final BTKey makeKeyReadIn(DataInputStream str)
		throws IOException
	{
		// Special keys are never stored, so there is nothing to read.
		return null;
	}

	/**
	 * If either key is the special reserved key ANY, then it returns
	 * true.  Otherwise, the comparison is done using compare().
	 */
	public boolean match(BTKey key) throws IndexException {
		return this == ANY || key == ANY || this.compare(key) == 0;
	}


	/**
	 * Always throws an IndexException.  Cannot read an instance of this
	 * class since it is reserved for special values and each reserved
	 * value represents a different type of key.
	 */
	protected void readIn(DataInputStream str) throws IOException {
		throw new IndexException("Cannot read special key "+ this);
	}

	/**
	 * Returns the name of this special key.
	 */
	public String toString() {
		return name;
	}


	/**
	 * Always throws an IndexException.  This is a special/reserved key,
	 * and should never be written to disk.
	 */
	protected void writeOut(DataOutputStream str) throws IOException {
		// Throwing here keeps ANY, START and END out of stored nodes. An entry or compound key
		// holding one fails when written.
		throw new IndexException("Cannot store special key "+ this);
	}
}
