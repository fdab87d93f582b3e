/*
 * Describes a class behind a peer: its name, alias, abstract and user-defined flags, a base class
 * and interfaces given as Inheritance values, derived classes, and member peers. The add and
 * setBaseClass methods may throw SchemaException, while the remove methods and plain setters
 * declare none.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.Inheritance;
import com.midaza.tools.schema.SchemaException;

import java.util.Vector;

public interface MetaClassPeer extends MetaTypePeer {

	// public schema interface
	public void addInterface(Inheritance i) throws SchemaException;
	public void addMetaMember(MetaMemberPeer metamember) throws SchemaException;
	public String getAlias();
	public Inheritance getBaseClass();
	public String getClassName();
	public Vector getDerivedClasses();
	public Vector getInterfaces();
	public Vector getMetaMembers();
	public boolean isAbstract();
	public boolean isUserDefined();
	/**
	 * Takes the class peer itself, not the Inheritance value that addInterface was given.
	 */
	public void removeInterface(MetaClassPeer mcp);
	public void removeMetaMember(MetaMemberPeer ming);
	public void setAbstract(boolean flag);
	public void setAlias(String theAlias); 
	public void setBaseClass(Inheritance i) throws SchemaException;
	public void setClassName(String name);
	public void setUserDefined(boolean userdefined);
	
}
