/*
 * Extends the class peer with an int class id and class version, extent and weak flags, and a
 * Vector of IndexDescription values added one at a time.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.IndexDescription;
import com.midaza.tools.schema.SchemaException;

import java.util.Vector;

public interface MetaPersistentClassPeer extends MetaClassPeer {

	// public schema interface
	public void addIndexDescription(IndexDescription id) throws SchemaException;
	public int getClassId();
	public int getClassVersion();
	public Vector getIndexDescriptions();
	public boolean hasExtent();
	public boolean hasWeak();
	/**
	 * Id and version are always set together, unlike the separate getters for each.
	 */
	public void setClassId(int classid, int classversion) ;
	public void setHasExtent(boolean flag);
	public void setHasWeak(boolean flag);
	
}
