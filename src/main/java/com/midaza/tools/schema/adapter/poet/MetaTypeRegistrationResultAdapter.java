/*
 * Holds a registration result code and a bit mask of change flags, and answers each query by
 * testing one bit of the mask.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaTypeRegistrationResult;

/**
 * result and changeDescription
 */
final class MetaTypeRegistrationResultAdapter  implements MetaTypeRegistrationResult {

	/**
	 * memory layout changed
	 */
	static final int DESCRIPTION_MEMORY_LAYOUT_CHANGED = 1;
	/**
	 * disk layout changed
	 */
	static final int DESCRIPTION_DISK_LAYOUT_CHANGED = 2;
	/**
	 * index description changed
	 */
	static final int DESCRIPTION_INDEX_CHANGED = 4;
	/**
	 * new classes added
	 */
	static final int DESCRIPTION_CLASSES_ADDED = 8;
	/**
	 * minimum structure change
	 */
	static final int DESCRIPTION_MIN_STRUCTURE_CHANGED = 0x10; // 00000000010000
	/**
	 * structure change
	 */
	static final int DESCRIPTION_STRUCTURE_CHANGED = 0x20; // 00000000100000

	private int result;

	/**
	 * Bit mask combining the DESCRIPTION_ flags; example: 0x28 makes structureChanged and
	 * classesAdded true and the others false.
	 */
	private int changeDescription;

	MetaTypeRegistrationResultAdapter() {
		// Defaults to result 0 and no change flags, so every flag query answers false.
		this(0, 0);
	}

	MetaTypeRegistrationResultAdapter(int reg, int changeDesc) {
		// Both setters only assign, so any int is accepted, including bits with no named flag.
		setRegistrationResult(reg);
		setChangeDescription(changeDesc);
	}

	public boolean classesAdded() {
		// Each test is true when its flag's bit is set, whatever other bits are set.
		return (changeDescription & DESCRIPTION_CLASSES_ADDED) != 0;
	}

	public boolean diskLayoutChanged() {
		return (changeDescription & DESCRIPTION_DISK_LAYOUT_CHANGED) != 0;
	}

	int getChangeDescription() {
		return changeDescription;
	}

	public int getRegistrationResult() {
		return result;
	}

	public boolean indexChanged() {
		return (changeDescription & DESCRIPTION_INDEX_CHANGED) != 0;
	}

	public boolean memoryLayoutChanged() {
		return (changeDescription & DESCRIPTION_MEMORY_LAYOUT_CHANGED) != 0;
	}

	public boolean minStructureChanged() {
		return (changeDescription & DESCRIPTION_MIN_STRUCTURE_CHANGED) != 0;
	}

	void setChangeDescription(int changes) {
		changeDescription = changes;
	}

	void setRegistrationResult(int reg) {
		result = reg;
	}

	public boolean structureChanged() {
		return (changeDescription & DESCRIPTION_STRUCTURE_CHANGED) != 0;
	}

}
