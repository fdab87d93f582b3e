package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Key whose data type is integer, with an accompanying integer (which
 * is not part of the key comparison).
 */
public final class BTKeyIntX2 extends BTKey {
	/**
	 * Carried with the key but ignored by compare, equals and hashCode. It is only stored, read
	 * back and printed.
	 */
	private int addValue;
	private int value;


	/**
	 * Creates an empty key.
	 */
	public BTKeyIntX2() { }

	/**
	 * Creates a int key which indicates the given int value.
	 */
	public BTKeyIntX2(int val, int addition) {
		value = val;
		addValue = addition;
	}

	/**
	 * Reads in the key from the stream.
	 */
	private BTKeyIntX2(DataInputStream str) throws IOException {
		value = str.readInt();
		// Read in the order writeOut writes: value first, then addValue.
		addValue = str.readInt();
	}

	/**
	 * @see BTKey#compare(BTKey)
	 */
	public final int compare(BTKey key) {
		int val1 = value;
		// Keys with the same value compare as 0 whatever their additional values, e.g. 3+1 and
		// 3+9.
		int val2 = ((BTKeyIntX2)key).value;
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
		
		if(obj instanceof BTKeyIntX2) {
			return value == ((BTKeyIntX2)obj).value;
		} else if(obj instanceof Number) {
			// Other Numbers are narrowed by intValue before the comparison.
			return value == ((Number)obj).intValue();
		}

		return false;
	}

	/**
	 * Returns the additional value data.
	 */
	public final int getAdditionalValue() {
		return addValue;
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
		return value;
	}

	/**
	 * Reads the key with the data in the given stream.
	 */
	protected final BTKey makeKeyReadIn(DataInputStream str)
		throws IOException
	{
		return new BTKeyIntX2(str);
	}

	/**
	 * Returns the int value of this key as a string.
	 */
	public final String toString() {
		// Prints value+addValue, e.g. 3+9.
		return new StringBuffer(Integer.toString(value)).append("+").append(
			Integer.toString(addValue)).toString();
	}

	/**
	 * Writes the key to disk.
	 */
	protected final void writeOut(DataOutputStream str) throws IOException {
		str.writeInt(value);
		str.writeInt(addValue);
	}
}
