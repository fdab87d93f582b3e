/*
 * Exposes the native version, build information and initialization calls as instance methods of
 * the runtime library type. Each method delegates directly to a static native that has the same
 * name prefixed by an underscore.
 */
package com.midaza.tools.schema.lib;

public class Library extends com.midaza.rt.library.Library {
	static native String _getBuildTimeInformation();
	static native int _getVersionAsNumber();
	static native String _getVersionAsString();
	static native void _initialize();
	
	public String getBuildTimeInformation() {
		return _getBuildTimeInformation();
	}
	
	public int getVersionAsNumber() {
		return _getVersionAsNumber();
	}
	
	public String getVersionAsString() {
		return _getVersionAsString();
	}
	
	public void initialize() {
		_initialize(); 
	}
}
