package com.midaza.tools.schema;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Base class which describes a PoET index service.
 *   
 *  @see IndexDescription
 *       
 */
public abstract class IndexServiceDescription
{
	private Hashtable	parameters;
	private String		indexServiceName;
	
	
	/*===============================================================*\
	 * ------------------- constructor ------------------------------
	\*===============================================================*/
	public IndexServiceDescription(String indexServiceName)
	{
		// Hashtable rejects null keys and values with a NullPointerException. Parameter names and
		// values must therefore be non-null.
		parameters = new Hashtable(10);
		
		// setIndexServiceName is final, so subclasses cannot change what runs during construction.
		setIndexServiceName(indexServiceName);
	}
	
	
	/*===============================================================*\
	 * ------------------   public methods ---------------------------
	\*===============================================================*/
	/**
	 * Add an indexing service parameter by name. An existing
	 * parameter value will be replaced.<br>
	 * A full text index service parameter is passed to the 
	 * full text indexing extractor configuration (e.g. 
	 * configuring the Verity K2 D HotMetaExporter<sup>TM</sup>). 
	 * PoET uses it's own conventions to set a fulltext indexing
	 * service configuration parameter. For example to configure
	 * a the K2 text extractor's properity <code>fieldName</code>
	 * to <code>bookName</code>
	 * add the following line:<br>
	 * <blockquote><pre>
	 *   IndexServiceDescription extserv;
	 *   FullTextIndexExtractorDescription extr;
	 *   ...
	 *   extr.addParameter("HotMetaDataSourcePack", "fieldName",
	 *                     "bookName");
	 *   ...
	 * </pre></blockquote>
	 * 
	 * @param	parameterName	the indexing service parameter name
	 * @param	value			the indexing service parameter value
	 */
	public final synchronized void addParameter(String parameterName,
	                                            String value)
	{
		// replace parameter
		this.parameters.put(parameterName, value);
	}
	/**
	 * Returns the indexing service name.
	 * 
	 * @return	the indexing service name
	 */
	public final synchronized String getIndexServiceName()
	{
		return(this.indexServiceName);
	}
	/**
	 * Return an enumeration of all set indexing service parameter
	 * names which where set by the <code>addParameter()</code>
	 * method.
	 *
	 * @return	an enumeration of all set indexing service parameter names.
	 * @see #addParameter(String, String)
	 * @see #getParameterValue(String)
	 */
	public final synchronized Enumeration getParameterNames()
	{
		// The enumeration is a live view in no defined order. It is not a snapshot taken under the
		// lock.
		return(this.parameters.keys());
	}
	/**
	 * Readout the indexing service parameter value of parameter
	 * <code>parameterName</code> which was set by the <code>
	 * addParameter()</code> method.
	 * 
	 * @param	parameterName	the name of parameter to readout
	 * @return	the indexing service parameter value
	 * @see #addParameter(String, String)
	 */
	public final synchronized String getParameterValue(String parameterName)
	{
		// Returns null for a name that was never added. A null name throws NullPointerException,
		// because Hashtable.get does.
		return((String)this.parameters.get(parameterName));
	}
	/**
	 * Set the fulltext indexing service name.
	 * @param	indexServiceName		the fulltext indexing service
	 *									name
	 */
	public final synchronized void setIndexServiceName
	  (String indexServiceName)
	{
		this.indexServiceName = indexServiceName;
	}
}
