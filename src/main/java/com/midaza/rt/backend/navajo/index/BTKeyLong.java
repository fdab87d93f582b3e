package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Key whose data type is long.
 */
public final class BTKeyLong extends BTKey {
	private long value;


	/**
	 * Creates an empty key.
	 */
	protected BTKeyLong() { }

	/**
	 * Creates a long key which indicates the given long value.
	 */
	public BTKeyLong(long val) {
		value = val;
	}

	/**
	 * Reads in the key from the stream.
	 */
	private BTKeyLong(DataInputStream str) throws IOException {
		value = str.readLong();
	}

	/**
	 * @see BTKey#compare(BTKey)
	 */
	public final int compare(BTKey key) {
		long val1 = value;
		long val2 = ((BTKeyLong)key).value;
		// Uses comparisons instead of subtraction, so extreme values cannot overflow the int
		// result.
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
		
		if(obj instanceof BTKeyLong) {
			return value == ((BTKeyLong)obj).value;
		} else if(obj instanceof Number) {
			// Other Numbers go through longValue. A Double is truncated, so 5.7 equals a key of 5.
			return value == ((Number)obj).longValue();
		}

		return false;
	}

	/**
	 * Returns this key's long value.
	 */
	public final Object getJavaValue() {
		return new Long(value);
	}

	/**
	 * Returns the long value.
	 */
	public final long getValue() {
		return value;
	}

	/**
	 * Returns the hash code of this key.
	 */
	public final int hashCode() {
		// Keeps only the low 32 bits, so 1 and 4294967297 (2^32+1) share a hash code.
		return (int)value;
	}

	/**
	 * Reads the key with the data in the given stream.
	 */
	protected final BTKey makeKeyReadIn(DataInputStream str)
		throws IOException
	{
		return new BTKeyLong(str);
	}

	/**
	 * Returns the long value of this key as a string.
	 */
	public final String toString() {
		return Long.toString(value);
	}

	/**
	 * Writes the key to the given stream.
	 */
	protected final void writeOut(DataOutputStream str) throws IOException {
		// Must stay paired with readLong in the reading constructor.
		str.writeLong(value);
	}
}
