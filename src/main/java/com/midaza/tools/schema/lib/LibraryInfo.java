/*
 * Describes the schema library to the runtime: its description text, expected version, name
 * prefixes and JVM support check. It also supplies the Library class, which is loaded by name on
 * first use and cached.
 */
package com.midaza.tools.schema.lib;

import com.midaza.rt.db._pt_VersionInfo;
import com.midaza.rt.library.JVM;

public class LibraryInfo
implements com.midaza.rt.library.LibraryInfo {
	static Class libraryClass;
	/**
	 * Turns a checked ClassNotFoundException into a NoClassDefFoundError carrying the same
	 * message, so callers need no throws clause.
	 */
	static Class classForName(String name) {
		try { 
			return Class.forName(name);
		}
		catch (ClassNotFoundException exc) {
			throw new NoClassDefFoundError(exc.getMessage());
		}
	}
	
	public String getDescription() {
		return "FastObjects Java ODMG Binding Schema";
	}

	public int getExpectedVersion() {
		// A new version info object is built on each call.
		return new _pt_VersionInfo().getRelevantNumber();
	}
	
	public Class getLibraryClass() {
		// The first call loads and stores the class; later calls return the stored one.
		return ((libraryClass != null)
			? libraryClass
			: (libraryClass = classForName("com.midaza.tools.schema.lib.Library")));
	}
	
	public String getPrefix(boolean def) {
		return (def) 
			? "pd95Jsc"
			: "pt95Jsc";
	}

	public boolean isSupportedJVM() {
		return JVM.schemaSupported();
	}
}
