/*
 * Adds an int base-type id, with getter and setter, to MetaTypePeer.
 */
package com.midaza.tools.schema.peer;

public interface MetaBaseTypePeer extends MetaTypePeer {
	
	public int getBaseTypeId();
	public void setBaseTypeId(int typeid);
	
}
