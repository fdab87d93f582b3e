/*
 * Wraps a bytecode `FieldInfo` so field metadata can carry it as an extension; `toString`
 * delegates to it.
 */
package com.midaza.tools.ptjx.common;

import com.midaza.tools.util.bytecode.FieldInfo;

public class FieldMetaDataExtension {
	private FieldInfo myInfo;

	public FieldMetaDataExtension(FieldInfo i) {
		myInfo = i;
	}

	public FieldInfo getFieldInfo() {
		return myInfo;
	}

	public String toString() {
		return myInfo.toString();
	}
}
