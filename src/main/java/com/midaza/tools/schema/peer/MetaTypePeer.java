/*
 * Minimal type peer contract: its factory, an internal type name and destroyPeer.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.Factory;

public interface MetaTypePeer {
	
	// public schema interface
	Factory getFactory();
	String getInternalTypeName();
	
	public void destroyPeer();
	
}
