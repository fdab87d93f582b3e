package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * A key in the b-tree.  It does all comparisons for the b-tree.
 */
public abstract class BTKey implements IndexConstants {
	/**
	 * Default clone -- returns the Key itself since these are
	 * immutable.
	 */
	public Object clone() {
		// Returns the same instance. A key with a setter, such as BTKeyInt, is therefore shared
		// rather than copied by clone.
		return this;
	}

	/**
	 * Returns an int indicating the relative location of this key
	 * and the key to be compared against.
	 */
	public abstract int compare(BTKey cmp) throws IndexException;

	/**
	 * Returns the underlying java value of this key.
	 */
	public abstract Object getJavaValue();


	/**
	 * Returns a new instance of a Key class whose type is specified by
	 * 'type'.
	 */
	protected static BTKey makeKey(int[] type) {
		// Only more than one type code makes a compound key. An empty array fails at type[0].
		if(type.length > 1) {
			return BTKeyComp.makeKey(type);
		}

		// Each code yields an empty key that serves as a template for makeKeyReadIn. An unknown
		// code returns null.
		switch(type[0]) {
			case 7:
				return new BTKeyInt();
			case 77:
				return new BTKeyIntX2();
			case 26:
				return new BTKeyLong();
			case 11:
				return new BTKeyString();
			case 3:
				return new BTKeyDouble();
			default:
				return null;
		}
	}

	/**
	 * Reads the key with the data in the given stream.
	 */
	protected abstract BTKey makeKeyReadIn(DataInputStream str)
		throws IOException;

	/**
	 * Returns true if this key "matches" o.  This method is included as an
	 * alternative to the equals(Object) method, as they can be used
	 * differently.  This is typically for comparing compound keys, or
	 * strings (matching strings based on full compare vs. equals).  This
	 * is based on the ANY values within the key.
	 */
	public boolean match(BTKey key) throws IndexException {
		// The identity checks let ANY match without calling compare, whose implementations cast
		// the argument to their own class.
		return this == ANY || key == ANY || compare(key) == 0;
	}


	/**
	 * Writes the key to the given stream.
	 */
	protected abstract void writeOut(DataOutputStream str) throws IOException;
}
