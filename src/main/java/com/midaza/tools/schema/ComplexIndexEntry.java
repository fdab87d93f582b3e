/*
 * Index entry that wraps one sub entry and appends it to the superclass text, e.g. "X" with sub
 * entry "Y" gives "X[ Y]".
 */
package com.midaza.tools.schema;

public class ComplexIndexEntry extends IndexEntry
{
	private IndexEntry mySubEntry;
	
	public  ComplexIndexEntry( IndexEntry subEntry )
	{
		super();
		this.mySubEntry = subEntry;
	}
	
	public IndexEntry getSubEntry()
	{
		return mySubEntry;
	}
	
	public String toString()
	{
		return new StringBuffer(super.toString()).append("[ ").append(mySubEntry).append("]").toString();
	}
	
}
