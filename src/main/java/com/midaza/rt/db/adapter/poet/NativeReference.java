package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.Referencable;

/**
 * A reference as the native kernel fills it: {block id, lval, hval, class id} in the buffer that
 * {@link #getReference()} returns. An lval and hval of 0 stand for null.
 */
public final class NativeReference implements Referencable {
	private final int[] ref = new int[4];

	/**
	 * The buffer the kernel fills.
	 */
	public int[] getReference() {
		return ref;
	}

	public int _pt_getBlkId() {
		return ref[0];
	}

	public int _pt_getLVal() {
		return ref[1];
	}

	public short _pt_getHVal() {
		return (short) ref[2];
	}

	public int _pt_getClassId() {
		return ref[3];
	}

	public String toString() {
		return LookupObjectId.toString(this);
	}
}
