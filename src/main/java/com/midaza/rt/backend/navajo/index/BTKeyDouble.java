package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Key whose data type is double.
 */
public final class BTKeyDouble extends BTKey {
	private double value;


	/**
	 * Creates an empty key.
	 */
	protected BTKeyDouble() { }

	/**
	 * Creates a double key which indicates the given double value.
	 */
	public BTKeyDouble(double val) {
		value = val;
	}

	/**
	 * Reads in the key from the stream.
	 */
	private BTKeyDouble(DataInputStream str) throws IOException {
		value = str.readDouble();
	}

	/**
	 * @see BTKey#compare(BTKey)
	 */
	public final int compare(BTKey key) {
		double val1 = value;
		double val2 = ((BTKeyDouble)key).value;
		if(val1 > val2) {
			return 1;
		} else if(val1 < val2) {
			return -1;
		}

		// Reached when the values are equal or either one is NaN. Comparing raw bits orders -0.0
		// below 0.0 and puts NaN above every other value, positive infinity included.
		long val1ll = Double.doubleToLongBits(val1);
		long val2ll = Double.doubleToLongBits(val2);
		if(val1ll == val2ll) {
			return 0;
		} else if(val1ll < val2ll) {
			return -1;
		}

		return 1;
	}

	/**
	 * @see BTKey#equals(Object)
	 */
	public final boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		
		if(obj instanceof BTKeyDouble) {
			// Unlike compare, this uses ==: 0.0 equals -0.0, and NaN equals nothing, not even
			// itself.
			return value == ((BTKeyDouble)obj).value;
		} else if(obj instanceof Number) {
			// Any Number is compared through its doubleValue.
			return value == ((Number)obj).doubleValue();
		}

		return false;
	}

	/**
	 * Returns this key's double value.
	 */
	public final Object getJavaValue() {
		return new Double(value);
	}

	/**
	 * Returns the double value of this key.
	 */
	public final double getValue() {
		return value;
	}

	/**
	 * Returns the hash code of this key.
	 */
	public final int hashCode() {
		return new Double(value).hashCode();
	}


	/**
	 * Reads the key with the data in the given stream.
	 */
	protected final BTKey makeKeyReadIn(DataInputStream str)
		throws IOException
	{
		return new BTKeyDouble(str);
	}

	/**
	 * Returns the double value of this key as a string.
	 */
	public final String toString() {
		return Double.toString(value);
	}

	/**
	 * Writes the key to the given stream.
	 */
	protected final void writeOut(DataOutputStream str) throws IOException {
		// Must stay paired with readDouble in the reading constructor.
		str.writeDouble(value);
	}
}
