/*
 * Holds the description of one index: its name, the class it belongs to, whether it is unique or
 * explicitly full text, and the ordered list of entries added through addIndexEntry. Every method
 * synchronizes on the instance, so a value set by one thread is seen whole by another.
 */
package com.midaza.tools.schema;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Base class which describes a PoET index.
 *   
 *  @see MetaClass
 *       
 */
public class IndexDescription
{
	private Vector		indexEntries;
	private String		indexName;
	private String		className;
	private boolean		unique;
	private boolean 	fulltextIsExplicit;
	
	
	/*===============================================================*\
	 * -------------------- constructor ------------------------------
	\*===============================================================*/
	public IndexDescription()
	{
		// Capacity starts at five and grows by five; names start as empty strings rather than
		// null, and both flags start false.
		indexEntries		= new Vector(5, 5);
		indexName			= "";
		className			= "";
		unique				= false;
		fulltextIsExplicit	= false;
	}
	
	
	/*===============================================================*\
	 * ----------------- public methods ------------------------------
	\*===============================================================*/
	public synchronized void addIndexEntry(IndexEntry entry)
	  throws IllegalArgumentException
	{
		// Entries are appended in call order with no duplicate check, so adding the same entry
		// twice lists it twice.
		indexEntries.addElement(entry);
	}
	public final synchronized String getClassName()
	{
		return className;
	}
	public final synchronized boolean getExplicit()
	{
		return fulltextIsExplicit;
	}
	public final synchronized Enumeration getIndexEntries()
	{
		// The enumeration walks the internal vector itself, so entries added while it is in use
		// may show up in it.
		return indexEntries.elements();
	}
	public final synchronized String getIndexName()
	{
		return indexName;
	}
	public final synchronized int getNumberOfIndexEntries()
	{
		return indexEntries.size();
	}
	public final synchronized boolean isUnique()
	{
		return unique;
	}
	public final synchronized void setClassName(String className)
	{
		this.className = className;
	}
	public final synchronized void setExplicit(boolean explicit)
	{
		fulltextIsExplicit = explicit;
	}
	public final synchronized void setIndexName(String indexName)
	{
		this.indexName = indexName;
	}
	public final synchronized void setUnique(boolean unique)
	{
		this.unique = unique;
	}
}
