/*
 * Do-nothing implementation of every callback that accepts each element and package, so subclasses
 * such as CollectPackagesVisitor override only the callbacks they need.
 */
package com.midaza.tools.util.bytecode;

import java.io.File;

public class ClassPathVisitorAdapter implements ClassPathVisitor {
	public static final boolean DEBUG = false;

	public void onClassFile(com.midaza.tools.util.bytecode.ClassFile aClassFile) {
	}

	public boolean onElement(File fileElementOfPath) {
		return true;
	}

	public void onElementEnd() {}

	public void onEntryNotFound(File f, String entryNotFound) {}

	public void onNonClassFile(String hierarchicalPathInElement,
			InputStreamSource inputSrc) {
		;
	}

	public boolean onPackage(String packageName) {
		return true;
	}

	public void onPackageEnd() {
		;
	}

}
