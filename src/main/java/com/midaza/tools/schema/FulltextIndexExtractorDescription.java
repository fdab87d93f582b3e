/*
 * Abstract base for extractor descriptions, holding a name and named multi-valued parameters;
 * subclasses fix parameters through the protected addParameter, while addUserDefinedParameter adds
 * only names not yet present.
 */
package com.midaza.tools.schema;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Description of a fulltext indexing extractor.
 *
 */
public abstract class  FulltextIndexExtractorDescription
{
	private Hashtable parameters;
	private String extractorName;
	
	protected  FulltextIndexExtractorDescription(String extractorName)
	{
		super();
		parameters = new Hashtable(10);
		setExtractorName(extractorName);
	}

	protected final boolean addParameter(String name,String value,boolean override)
	{
		return addParameter(name,new String[] {value},override);
	}
	
	/**
	 * Adds when the name is absent or override is true, and then appends rather than replaces,
	 * e.g. stored {"x"} plus "y" with override gives {"x","y"}; with override false and the name
	 * present, nothing changes and false is returned.
	 */
	protected final boolean addParameter(String name,String[] values,boolean override)
	{
		synchronized(parameters)
		{
			if(!parameters.containsKey(name) || override)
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
				return true;
			}
		}
		return false;
	}

	/**
	 * returns 'true' if the named parameter is not yet fixed
	 */
	public boolean addUserDefinedParameter(String name,String value)
	{
		return addParameter(name,value,false);
	}

	public final synchronized String getExtractorName()
	{
		return extractorName;
	}
	
	public final Enumeration getParameterNames()
	{
		synchronized(parameters)
		{
			return parameters.keys();
		}
	}

	/**
	 * Returns a copy of the stored array; an unknown name makes clone throw NullPointerException.
	 */
	public final String[] getParameterValues(String name)
	{
		synchronized(parameters)
		{
			String[] stringArray=(String[])parameters.get(name);
			return (String[])stringArray.clone();
		}
	}
	
	public final synchronized void setExtractorName(String n)
	{
		extractorName=n;
	}

	
	
}
