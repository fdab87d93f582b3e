/*
 * Holds the settings of one fulltext index entry: member names to include and exclude, type names
 * to include, named multi-valued parameters and an extractor name. The constructor sets the
 * extractor to "generic" and the significance to 10 through the superclass, because this class's
 * own setSignificance always throws. Each collection is guarded by its own lock, and the extractor
 * by the instance lock.
 */
package com.midaza.tools.schema;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a special <code>IndexEntry</code> for fulltext indexes.
 *
 * @note both ('include' and 'exclude') relate to the effective
 * 	'include-members' of the Index !
 *
 */
public final  class  FulltextIndexEntry  extends  IndexEntry
{

	private Vector includeMembers;
	private Vector excludeMembers;
	private Vector includeTypes;
	private Hashtable parameters;
	private String extractor;
	
	public static final String GENERIC_EXTRACTOR="generic";
	
	public  FulltextIndexEntry()
	{
		super();
		// The vectors start with room for 10 entries and grow by 10.
		includeMembers = new Vector(10,10);
		excludeMembers = new Vector(10,10);
		includeTypes = new Vector(10,10);
		parameters = new Hashtable(10);
		extractor = GENERIC_EXTRACTOR; // default
		super.setSignificance((short)10); // default
	}
	
	public void addExcludeMember(String excludeMemberString)
	{
		synchronized(excludeMembers)
		{
			excludeMembers.addElement(excludeMemberString);
		}
	}
	
	public void addExcludeMembers(String[] excludeMemberStrings)
	{
		// Holding the vector's lock across the loop keeps the whole batch together; the nested
		// lock in addExcludeMember is reentrant.
		synchronized(excludeMembers)
		{
			for(int i=0;i<excludeMemberStrings.length;++i)
				addExcludeMember(excludeMemberStrings[i]);
		}
	}
	
	public void addIncludeMember(String includeMemberString)
	{
		synchronized(includeMembers)
		{
			includeMembers.addElement(includeMemberString);
		}
	}
	
	public void addIncludeMembers(String[] includeMemberStrings)
	{
		synchronized(includeMembers)
		{
			for(int i=0;i<includeMemberStrings.length;++i)
				addIncludeMember(includeMemberStrings[i]);
		}
	}	

	public void addIncludeType(String includeTypeString)
	{
		synchronized(includeTypes)
		{
			includeTypes.addElement(includeTypeString);
		}
	}

	public synchronized void addIncludeTypes(String[] includeTypeStrings)
	{
		synchronized(includeTypes)
		{
			for(int i=0;i<includeTypeStrings.length;++i)
				addIncludeType(includeTypeStrings[i]);
		}
	}
	
	public void addParameter(String name,String value)
	{
		addParameter(name,new String[] {value});
	}

	/**
	 * Appends to existing values, e.g. stored {"a"} plus {"b","c"} gives {"a","b","c"}; for a new
	 * name the caller's array itself is stored.
	 */
	public void addParameter(String name,String[] values)
	{
		synchronized(parameters)
		{
			String[] current=(String[])parameters.get(name);
			String[] result=null;
			if(current==null)
				result=values;
			else
			{
				result=new String[current.length+values.length];
				System.arraycopy(current,0,result,0,current.length);
				System.arraycopy(values,0,result,current.length,values.length);
			}
			parameters.put(name,result);
		}
	}
	
	/**
	 * The lock is released once the enumeration is returned, so iterating it runs over the live
	 * vector.
	 */
	public Enumeration excludeMembersElements()
	{
		synchronized(excludeMembers)
		{
			return excludeMembers.elements();
		}
	}
	
	public String getExtractor()
	{
		synchronized(this)
		{
			return extractor;
		}
	}

	public Enumeration getParameterNames()
	{
		synchronized(parameters)
		{
			return parameters.keys();
		}
	}

	/**
	 * Returns a copy of the stored array; an unknown name yields null from the table, so clone
	 * throws NullPointerException.
	 */
	public String[] getParameterValues(String name)
	{
		synchronized(parameters)
		{
			String[] stringArray=(String[])parameters.get(name);
			return (String[])stringArray.clone();
		}
	}
	
	public Enumeration includeMembersElements()
	{
		synchronized(includeMembers)
		{
			return includeMembers.elements();
		}
	}
	
	public Enumeration includeTypesElements()
	{
		synchronized(includeTypes)
		{
			return includeTypes.elements();
		}
	}
	
	public void setExtractor(String e)
	{
		synchronized(this)
		{
			extractor=e;
		}
	}

	/**
	 *
	 * <b>NOTE</b> calling this method raises always a SchemaException !
	 */
	public void  setSignificance(int i)
	  throws  SchemaException
	{
		throw new SchemaException("calling setSignificance not allow for "+getClass().toString());
	}
	
}
