package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;
import java.text.Collator;

/**
 * Key whose data type is string.
 *
 * @see BTree
 * @see BTKey
 */
public final class BTKeyString extends BTKey {
	/**
	 * Ordering follows the default locale's collator rather than String.compareTo, so the sort
	 * order depends on that locale.
	 */
	private static final Collator collator = Collator.getInstance();


	private String value;


	/**
	 * Creates a string key with no string value.
	 */
	protected BTKeyString() { }

	/**
	 * Reads in the key from the stream.
	 */
	private BTKeyString(DataInputStream str) throws IOException {
		value = str.readUTF();
	}


	/**
	 * Creates a key with the given value.  Since null key values are
	 * not supported, this will take a null value and convert it to a
	 * zero length string.
	 */
	public BTKeyString(String val) {
		value = (val == null ? "" : val);
	}


	/**
	 * @see BTKey#compare(BTKey)
	 */
	public int compare(BTKey key) {
		// The argument must be a BTKeyString. The collator can return 0 for strings that equals
		// tells apart.
		return collator.compare(this.value, ((BTKeyString)key).value);
	}

	/**
	 * @see BTKey#equals(Object)
	 */
	public final boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj instanceof BTKeyString) {
			return value.equals(((BTKeyString)obj).value);
		}

		// A plain String with the same text also counts as equal.
		return value.equals(obj);
	}

	/**
	 * Returns the java string value from this key.
	 */
	public final Object getJavaValue() {
		return value;
	}


	/**
	 * Returns the actual String value from this key.
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * Returns the hash code for this key.
	 */
	public final int hashCode() {
		return value.hashCode();
	}


	/**
	 * Method for constructing this key externally, as opposed to just
	 * recreating it from a stream.
	 */
	public static BTKeyString makeKey(String val) {
		return new BTKeyString(val);
	}


	/**
	 * Reads the key with the data in the given stream.
	 */
	protected final BTKey makeKeyReadIn(DataInputStream str)
		throws IOException
	{
		return new BTKeyString(str);
	}

	/**
	 * Returns a copy of the string value of this key.
	 */
	public String toString() {
		return new String(value);
	}

	/**
	 * Writes the key to disk.
	 */
	protected void writeOut(DataOutputStream str) throws IOException {
		// Must stay paired with readUTF in the reading constructor.
		str.writeUTF(value);
	}
}
