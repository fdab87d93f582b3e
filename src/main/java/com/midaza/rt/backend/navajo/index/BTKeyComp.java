package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Allows for multiple part indexes.
 */
public final class BTKeyComp extends BTKey {
	private BTKey[] components;


	/**
	 * Creates an "empty" compound key with components of the given types.
	 */
	protected BTKeyComp(int[] types) {
		// Template key: each component is an empty key of its type, or null for an unknown code.
		// makeKeyReadIn uses these components to read each part.
		components = new BTKey[types.length];
		// makeKey reads only type[0], so one array is reused for every component.
		int[] ttr = new int[1];
		for(int i=0; i<types.length; i++) {
			ttr[0] = types[i];
			components[i] = BTKey.makeKey(ttr);
		}
	}

	/**
	 * Creates a compound key from a copy of the given components.  Null
	 * components are rejected.
	 */
	public BTKeyComp(BTKey[] components) throws IndexException {
		// The array is copied, so later changes to the caller's array do not reach this key. The
		// component keys themselves are shared.
		this.components = (BTKey[])components.clone();
		for(int counter = 0; counter<this.components.length; counter++) {
			if(this.components[counter] == null) {
				throw new IndexException("Invalid key component:  null");
			}
		}
	}

	/**
	 * Creates a compound key composed of keys of the same types as
	 * given in 'keys', with values read from the stream.
	 */
	private BTKeyComp(BTKey[] keys, DataInputStream str) throws IOException {
		components = new BTKey[keys.length];
		for(int counter=0; counter<components.length; counter++) {
			// The stream holds no count, so the template fixes the number, order and types of the
			// components.
			components[counter] = keys[counter].makeKeyReadIn(str);
		}
	}

	/**
	 * @see BTKey#compare(BTKey)
	 */
	public final int compare(BTKey key) throws IndexException {
		int counter = 0;
		int result = 0;
		// The loop stops at the first nonzero result or at an ANY on either side, keeping the
		// earlier result. For example, (5,ANY) vs (5,9) gives 0, and (4,ANY) vs (5,9) gives -1.
		// key must be a BTKeyComp with at least as many components.
		for(; (result == 0) && (counter < components.length); counter++) {
			BTKey component1 = components[counter];
			BTKey component2 = ((BTKeyComp)key).components[counter];
			if(component1 == ANY || component2 == ANY) {
				break;
			} else {
				result = component1.compare(component2);
			}
		}
		
		return result;
	}

	/**
	 * @see BTKey#equals(Object)
	 */
	public final boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		
		Object[] components = null;
		if(obj instanceof BTKeyComp) {
			components = ((BTKeyComp)obj).components;
		} else if(obj instanceof Object[]) {
			components = (Object[])obj;
		}

		if(components != null) {
			if(this.components.length != components.length) {
				return false;
			}
			for(int counter=0; counter<this.components.length; counter++) {
				if(!this.components[counter].equals(components[counter])) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns the underlying java value of this key, which is an Object
	 * array of the components.
	 */
	public final Object getJavaValue() {
		// Returns the internal array itself, not a copy.
		return components;
	}

	/**
	 * Returns true if one of the components is an ANY key -- one which
	 * matches everything.
	 */
	public final boolean hasAny() {
		for(int counter=components.length-1; counter>=0; counter--) {
			if(components[counter] == ANY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the hash code of this key.
	 */
	public final int hashCode() {
		int hashCode = 0;
		for(int counter=0; counter<components.length; counter++) {
			// XOR ignores order and cancels pairs: (1,2) and (2,1) hash alike, and (3,3) hashes to
			// 0.
			hashCode ^= components[counter].hashCode();
		}
		return hashCode;
	}

	/**
	 * Used only for creating an "empty" instance of this type of key.
	 */
	protected static BTKey makeKey(int[] types) {
		return new BTKeyComp(types);
	}

	/**
	 * Reads in the compound key, taking each component from the stream
	 * and adding it to a new compound key.
	 */
	protected final BTKey makeKeyReadIn(DataInputStream str)
		throws IOException
	{
		return new BTKeyComp(components, str);
	}

	/**
	 * Returns true if this key "matches" o.  This method is included as an
	 * alternative to the equals(Object) method, as they can be used
	 * differently.  This is typically for comparing compound keys, or
	 * strings (matching strings based on full compare vs. equals).  This
	 * is based on the ANY values within the key.
	 */
	public boolean match(BTKey key) throws IndexException {
		int result = 0;
		for(int counter=0;
			(result == 0) && (counter < components.length);
			counter++)
		{
			BTKey component1 = components[counter];
			BTKey component2 = ((BTKeyComp)key).components[counter];
			// Unlike compare, ANY does not end the loop here. Each component's own compare
			// decides, and BTKeySpecial.ANY returns 0 for anything.
			result = component1.compare(component2);
		}

		return result == 0;
	}


	/**
	 * Prints out this key as a comma separated list of values.
	 */
	public final String toString() {
		// Needs at least one component.
		String tr = components[0].toString();
		for(int counter=1; counter<components.length; counter++) {
			tr = new StringBuffer(String.valueOf(tr)).append(",").toString();
			tr = new StringBuffer(tr).append(
				components[counter].toString()).toString();
		}
		return tr;
	}

	/**
	 * Writes out all components to the given stream.
	 */
	protected final void writeOut(DataOutputStream str) throws IOException {
		for(int counter=0; counter<components.length; counter++) {
			// No count or separators are written. Readers rely on a template of the same types.
			components[counter].writeOut(str);
		}
	}
}
