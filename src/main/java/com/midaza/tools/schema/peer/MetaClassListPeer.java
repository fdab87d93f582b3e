/*
 * Adds an int item access-method setting, read and written, to MetaListPeer.
 */
package com.midaza.tools.schema.peer;

public interface MetaClassListPeer extends MetaListPeer {
	
	// internal implementation interface
	public int getItemAccessMethod();
	public void setItemAccessMethod(int access);
	
}
