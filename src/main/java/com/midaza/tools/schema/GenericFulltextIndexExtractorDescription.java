package com.midaza.tools.schema;

/**
 * Describes a PoET generic fulltext index extractor.
 */
public final class GenericFulltextIndexExtractorDescription
  extends FulltextIndexExtractorDescription
{
	/**
	 * Parameter name to specifiy the PoET class types which
	 * are value should be included in the fulltext index.
	 */
	private static final String PARAMETER_INCLUDETYPES  = "includeTypes";
	/**
	 * Parameter name to specifiy a list of PoET class members
	 * which values should be included in the fulltext index.
	 */
	private static final String PARAMETER_INCLUDEMEMBERS = "includeMembers";
	/**
	 * Parameter name to specifiy a list of PoET class members
	 * which values should be excluded in the fulltext index.
	 */
	private static final String PARAMETER_EXCLUDEMEMBERS = "excludeMembers";
	/**
	 * The extractor name of the PoET Generic full text extractor implementation.
	 */
	public final static String EXTRACTOR_NAME = "generic";
	
	
	/* ===============================================================*\
	 * --------------------- contructor ------------------------------
	\* ===============================================================*/
	/**
	 * Create a generic PoET full text extractor description.
	 */
	public GenericFulltextIndexExtractorDescription()
	{
		// The constructor takes no name, so every instance of this class uses the extractor name
		// "generic".
		super(EXTRACTOR_NAME);
	}
	
	
	/* ================================================================*\
	 * ---------------------- public methods --------------------------
	 \* ================================================================*/
	/**
	 * Add an exclude class member for all classes to the extractor
	 * specification.
	 * @param	excludeMember	the name of a class member which
	 *							value should be excluded from the
	 *							fulltext index
	 */
	public void addExcludeMember(String excludeMember)
	{
		// The single and array forms both write under PARAMETER_EXCLUDEMEMBERS. Every call in this
		// class passes true as the third argument.
		addParameter(PARAMETER_EXCLUDEMEMBERS, excludeMember, true);
	}
	/**
	 * Add exclude class members for all classes to the extractor
	 * specification.
	 * @param	excludeMembers	the names of classes members which
	 *							values should be excluded from the
	 *							fulltext index
	 */
	public void addExcludeMembers(String[] excludeMembers)
	{
		// Uses the same parameter name as addExcludeMember, so both forms feed one parameter
		// rather than two.
		addParameter(PARAMETER_EXCLUDEMEMBERS, excludeMembers, true);
	}
	/**
	 * Add an include class member for all classes to the extractor
	 * specification. If only include members are specified, the indexing
	 * service iterates thru the include members and does no automatic
	 * member significance detection based on the member type.
	 * @param	includeMember	the name of a class member which
	 *							value should be included in the
	 *							fulltext index
	 */
	public void addIncludeMember(String includeMember)
	{
		// Shares PARAMETER_INCLUDEMEMBERS with addIncludeMembers. Per the doc above, using only
		// include members turns off type-based member significance detection.
		addParameter(PARAMETER_INCLUDEMEMBERS, includeMember, true);
	}
	/**
	 * Add include class members for all classes to the extractor
	 * specification.
	 * @param	includeMembers	the names of classes members which
	 *							values should be included in the
	 *							fulltext index
	 */
	public void addIncludeMembers(String[] includeMembers)
	{
		// Uses the same parameter name as addIncludeMember.
		addParameter(PARAMETER_INCLUDEMEMBERS, includeMembers, true);
	}
	/**
	 * Add an include class type to the extractor specification. If a
	 * type is specified only its members are included.
	 * @param	includeType		the name of a class type of which the
	 * 							members should be included in the
	 *							fulltext index
	 */
	public void addIncludeType(String includeType)
	{
		// Shares PARAMETER_INCLUDETYPES with addIncludeTypes. Per the doc above, naming a type
		// limits indexing to that type's members.
		addParameter(PARAMETER_INCLUDETYPES, includeType, true);
	}
	/**
	 * Add include class types to the extractor specification.
	 * @param	includeTypes	the names of the class types which
	 *							should be included in the
	 *							fulltext index
	 */
	public void addIncludeTypes(String[] includeTypes)
	{
		// Uses the same parameter name as addIncludeType.
		addParameter(PARAMETER_INCLUDETYPES, includeTypes, true);
	}
}
