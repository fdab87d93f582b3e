package com.midaza.tools.schema;

/**
 *  Base class which describes a PoET full text index service.
 *   
 *  @see FulltextIndexDescription
 *       
 */
public final class FulltextIndexServiceDescription extends IndexServiceDescription
{
	/**
	 * The pre-defined service name of a Verity
	 * fulltext indexing service.
	 */
	public final static String VERITY_FULLTEXT_INDEX_SERVICE_NAME =
	  "verity";
	/**
	 * The default service name of the Verity fulltext
	 * indexing service used by the PoET schema tool.
	 */
	public final static String DEFAULT_FULLTEXT_INDEX_SERVICE_NAME =
	  VERITY_FULLTEXT_INDEX_SERVICE_NAME;
	
	
	/* ==============================================================*\
	 * ------------------- constructor ------------------------------
	\* ==============================================================*/
	/**
	 * Create a default PoET fulltext index service description
	 * which uses the default service name.
	 */
	public FulltextIndexServiceDescription()
	{
		// Delegates with DEFAULT_FULLTEXT_INDEX_SERVICE_NAME, which equals
		// VERITY_FULLTEXT_INDEX_SERVICE_NAME ("verity"). So a default instance always names the
		// Verity service.
		this(DEFAULT_FULLTEXT_INDEX_SERVICE_NAME);
	}
	/**
	 * Create a PoET fulltext index service description and set the
	 * given service name.
	 * @param	indexServiceName	the fulltext index service name
	 */
	public FulltextIndexServiceDescription(String indexServiceName)
	{
		// The name is stored as given, with no check, so null or an empty string is accepted. The
		// superclass also starts an empty parameter table.
		super(indexServiceName);
	}
}
