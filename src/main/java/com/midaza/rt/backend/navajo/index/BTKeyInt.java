package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Key whose data type is integer.
 */
public final class BTKeyInt extends BTKey {
	/**
	 * A single shared instance. Calling setValue on it would change it for every holder.
	 */
	public static final BTKeyInt MAX_KEY_INT = new BTKeyInt(Integer.MAX_VALUE);


	private int value;


	/**
	 * Creates an empty key.
	 */
	protected BTKeyInt() { }

	/**
	 * Creates a int key which indicates the given int value.
	 */
	public BTKeyInt(int val) {
		value = val;
	}

	/**
	 * Reads in the key from the stream.
	 */
	private BTKeyInt(DataInputStream str) throws IOException {
		value = str.readInt();
	}


	/**
	 * @see BTKey#compare(BTKey)
	 */
	public final int compare(BTKey key) {
		int val1 = value;
		int val2 = ((BTKeyInt)key).value;
		// Returns -1, 0 or 1 from comparisons rather than subtraction, so MIN_VALUE against
		// MAX_VALUE cannot overflow.
		if(val1 > val2) {
			return 1;
		} else if(val1 < val2) {
			return -1;
		}

		return 0;
	}

	/**
	 * @see BTKey#equals(Object)
	 */
	public final boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		
		if(obj instanceof BTKeyInt) {
			return value == ((BTKeyInt)obj).value;
		} else if(obj instanceof Number) {
			// Other Numbers are narrowed by intValue first. A Long of 4294967301 (2^32+5)
			// therefore equals a key of 5.
			return value == ((Number)obj).intValue();
		}

		return false;
	}

	/**
	 * Returns the integer value of the key.
	 */
	public final Object getJavaValue() {
		return new Integer(value);
	}


	/**
	 * Returns this key's int value.
	 */
	public final int getValue() {
		return value;
	}

	/**
	 * Returns the hash code of this key.
	 */
	public final int hashCode() {
		// Hashing and equals both use only value, so equal keys hash equally.
		return value;
	}

	/**
	 * Reads the key with the data in the given stream.
	 */
	protected final BTKey makeKeyReadIn(DataInputStream str)
		throws IOException
	{
		return new BTKeyInt(str);
	}


	/**
	 * Sets this keys int value.
	 */
	public final void setValue(int valueArg) {
		// Changes the key in place. clone returns this same instance, so every holder sees the
		// change.
		this.value = valueArg;
	}

	/**
	 * Returns the int value of this key as a string.
	 */
	public final String toString() {
		return Integer.toString(value);
	}

	/**
	 * Writes the key to disk.
	 */
	protected final void writeOut(DataOutputStream str) throws IOException {
		str.writeInt(value);
	}
}
