/*
 * Callbacks fired while a class path is walked: element and package start and end, class files,
 * other entries and entries not found. onElement and onPackage return a flag to the walker.
 */
package com.midaza.tools.util.bytecode;

import java.io.File;

public interface ClassPathVisitor extends Visitor {
	void onClassFile(ClassFile aClassFile);

	boolean onElement(File fileElementOfPath);

	void onElementEnd();

	void onEntryNotFound(File f,
			String entryNotFound);

	void onNonClassFile(String hierarchicalPathInElement,
		InputStreamSource inputSrc);

	boolean onPackage(String packageName); 

	void onPackageEnd();
}
