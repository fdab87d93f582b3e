/*
 * Base for one check finding, keyed by an integer id, with a type and a set of bit flags.
 * appendMap sorts these findings by id using compareTo, then uses mergable and print to collapse
 * runs of them.
 */
package com.midaza.tools.ptjcheck;

abstract class CheckResultDetail implements Comparable {
	private int id;
	private int type;
	private int flags = 0;

	CheckResultDetail(int id, int type) {
		this.id = id;
		this.type = type;
	}

	boolean clearFlag(int flag) {
		if (getFlag(flag) == false)
			return false;
		// The flag is known to be set here, so XOR clears it. Both methods return whether the
		// flags changed.
		flags = (flags ^ flag);
		return true;
	}

	public int compareTo(Object obj) {
		return (id - ((CheckResultDetail) obj).getId());
	}

	boolean getFlag(int flag) {
		return (flags & flag) != 0;
	}

	int getFlags() {
		return flags;
	}

	int getId() {
		return id;
	}

	int getType() {
		return type;
	}

	abstract boolean mergable(CheckResultDetail res);

	abstract String print(boolean isXML, int lastId, int indent);

	boolean setFlag(int flag) {
		if (getFlag(flag) == true)
			return false;
		flags |= flag;
		return true;
	}
}
