/*
 * Gathers, as string constants, the section names, section paths, entry keys and default flags
 * that property files shared by the compiler, the registration tool and other tools are read and
 * written with. The SECTION_* values name sections, and the PATH_* arrays repeat those names as
 * one-element paths, the same shape RegistrationUtilities builds before calling
 * Context.getSubContext. PATH_GLOBAL is a zero-length path, like the array getSectionPath returns
 * when a URL has no section part. KEYWORD_* and KEY_<SECTION>_* name entries inside sections, and
 * many of the two families are equal strings. The *_DEFAULT booleans hold default values for
 * flags.
 */
package com.midaza.tools.registration;

/**
** this interface contains constants that are values in property files
** that are used as well in the Compiler, the Registration tool or other tools.
*/
public interface RegistrationConstants
{
    public static final String SECTION_CLASSES = "classes";
    public static final String SECTION_INTERFACES = "interfaces";
    public static final String SECTION_SCHEMATA = "schemata";
    public static final String SECTION_MASTERSCHEMATA = "masterschemata";
    public static final String SECTION_DATABASES = "databases";
    public static final String SECTION_INDEXES = "indexes";
    public static final String SECTION_PACKAGES = "packages";
    /**
     * SECTION_CLASSES_MEMBERS, SECTION_INDEXES_MEMBERS and KEY_INDEXES_MEMBERS are all the string
     * "members", so they cannot be told apart by value; only the enclosing section (classes or
     * indexes) decides which one is meant.
     */
    public static final String SECTION_CLASSES_MEMBERS = "members";
    public static final String SECTION_INDEXES_MEMBERS = "members";
    public static final String SECTION_INDEXES_EXTRACTORS = "extractors";
    public static final String SECTION_INDEXES_SERVICES = "services";

	/**
	 * Each path holds exactly one element, equal to the matching SECTION_ value; for example
	 * PATH_CLASSES[0] equals SECTION_CLASSES, "classes".
	 */
	public static final String[] PATH_DATABASES = new String[] { "databases" };
	public static final String[] PATH_SCHEMATA = new String[] { "schemata" };
	public static final String[] PATH_MASTERSCHEMATA = new String[] { "masterschemata" };
	public static final String[] PATH_INDEXES = new String[] { "indexes" };
	public static final String[] PATH_CLASSES = new String[] { "classes" };
	public static final String[] PATH_INTERFACES = new String[] { "interfaces" };
	public static final String[] PATH_PACKAGES = new String[] { "packages" };
	/**
	 * A zero-length path names no section; for such a path getRelativeSectionName yields "" rather
	 * than an element.
	 */
	public static final String[] PATH_GLOBAL = new String[0];

	/**
	 * These keywords share their strings with KEY_ constants, for example KEYWORD_CLASSID and
	 * KEY_CLASSES_CLASSID are both "classId", so in a Properties object either finds the same
	 * entry.
	 */
	public static final String KEYWORD_ALIAS			= "alias";
	public static final String KEYWORD_ABSTRACT			= "abstract";
	public static final String KEYWORD_ACCESS			= "access";
	public static final String KEYWORD_CLASS			= "class";
	public static final String KEYWORD_CLASSID			= "classId";
	public static final String KEYWORD_CLASSVERSION		= "classVersion";
	public static final String KEYWORD_CONTAINERTYPE	= "containerType";
	public static final String KEYWORD_DEFINE			= "define";
	public static final String KEYWORD_HASEXTENT		= "hasExtent";
	public static final String KEYWORD_INTERFACES		= "interfaces";
	public static final String KEYWORD_MEMBER			= "member";
	public static final String KEYWORD_NAME				= "name";
	public static final String KEYWORD_ONEFILE			= "oneFile";
	public static final String KEYWORD_PARAMETERS		= "parameters";
	public static final String KEYWORD_PARENTS			= "parents";
	public static final String KEYWORD_PATH				= "path";
	public static final String KEYWORD_PERSISTENT		= "persistent";
	public static final String KEYWORD_EMBEDDED			= "embedded";
	public static final String KEYWORD_SCHEMA			= "schema";
	public static final String KEYWORD_SERVER			= "server";
	public static final String KEYWORD_SYSTEMCLASS		= "systemClass";
	public static final String KEYWORD_UNICODE			= "unicode";
	public static final String KEYWORD_WEAK				= "weak";

	// for backend section
	//
	public static final String KEYWORD_BINDING			= "binding";
	/**
	 * KEYWORD_BINDING and KEYWORD_LANGUAGE are equal to KEY_GLOBAL_BINDING and
	 * KEY_GLOBAL_LANGUAGE.
	 */
	public static final String KEYWORD_LANGUAGE			= "language";

	// declarations for backends
	//
	public static final String KEYWORD_POET = "poet";
	public static final String KEYWORD_NAVAJO = "navajo";
	public static final String KEYWORD_J2 = "j2";

    
	/**
	 * These five strings equal KEY_BACKENDS_BLOCKSIZE, KEY_BACKENDS_PAGESIZE,
	 * KEY_BACKENDS_CHECKSUMTYPE, KEY_BACKENDS_FREESPACEMANAGER and
	 * KEY_BACKENDS_DEFAULTDATABASEPATH, and "defaultDatabasePath" also equals
	 * KEY_GLOBAL_DEFAULTDATABASEPATH.
	 */
	public static final String KEYWORD_BLOCKSIZE = "blockSize";
	public static final String KEYWORD_PAGESIZE = "pageSize";
	public static final String KEYWORD_CHECKSUMTYPE = "checksumType";
	public static final String KEYWORD_FREESPACEMANAGER = "freespaceManager";
	public static final String KEYWORD_DEFAULTDATABASEPATH = "defaultDatabasePath";
    
	public static final String KEYWORD_NAME_SIGNIFICANCE = "nameSignificance";
	public static final String KEYWORD_NAME_UNIQUE = "nameUnique";
	public static final String KEYWORD_WORKINGDIR = "workingDir";

	/**
	 * Unlike the constants around it, this is an entry value, "default", and not the name of a
	 * key.
	 */
	public static final String LANGUAGE_DEFAULT				= "default";

	/**
	 * Every default in this group and the next is false except COLLECTION_EMBEDDED_DEFAULT.
	 */
	public static final boolean SERIALIZED_DEFAULT					        = false;
	public static final boolean DEPEND_DEFAULT						        = false;
	public static final boolean UNICODE_DEFAULT						        = false;

	public static final boolean USER_CLASSES_SERIALIZED_DEFAULT             = false;
	public static final boolean USER_CLASSES_EMBEDDED_DEFAULT               = false;
	public static final boolean CLASSES_MEMBERS_EMBEDDED_DEFAULT            = false;
	public static final boolean COLLECTION_MEMBERS_EMBEDDED_DEFAULT         = false;
	/**
	 * The only default here that is true.
	 */
	public static final boolean COLLECTION_EMBEDDED_DEFAULT                 = true;

	/**
	 * Besides names shared with KEYWORD_ constants, the classes section has keys with no KEYWORD_
	 * counterpart: markModified, serialized, remote, resolve and useIndexes.
	 */
	public static final String KEY_CLASSES_ABSTRACT			= "abstract";
	public static final String KEY_CLASSES_ALIAS			= "alias";
	public static final String KEY_CLASSES_CLASSID			= "classId";
	public static final String KEY_CLASSES_CLASSVERSION		= "classVersion";
	public static final String KEY_CLASSES_DEFINE			= "define";
	public static final String KEY_CLASSES_HASEXTENT		= "hasExtent";
	public static final String KEY_CLASSES_WEAK				= "weak";
	public static final String KEY_CLASSES_INTERFACES		= "interfaces";
	public static final String KEY_CLASSES_MARKMODIFIED	= "markModified";
	public static final String KEY_CLASSES_PARENTS			= "parents";
	public static final String KEY_CLASSES_PATH				= "path";
	public static final String KEY_CLASSES_PERSISTENT		= "persistent";
	public static final String KEY_CLASSES_EMBEDDED		    = "embedded";
	public static final String KEY_CLASSES_SERIALIZED		= "serialized";
	public static final String KEY_CLASSES_REMOTE	    	= "remote";
	public static final String KEY_CLASSES_RESOLVE			= "resolve";
	public static final String KEY_CLASSES_SCHEMA			= "schema";
	public static final String KEY_CLASSES_SYSTEMCLASS		= "systemClass";
	public static final String KEY_CLASSES_UNICODE			= "unicode";
	public static final String KEY_CLASSES_USEINDEXES		= "useIndexes";
	public static final String KEY_CLASSES_LANGUAGE			= "language";

	/**
	 * Keys for a single member entry; serialized, embedded, unicode and language reuse the same
	 * strings as class-level keys, so the section being read decides the level.
	 */
	public static final String KEY_CLASSES_MEMBERS_ACCESS			= "access";
	public static final String KEY_CLASSES_MEMBERS_BINARYTYPE		= "binaryType";
	public static final String KEY_CLASSES_MEMBERS_CONTAINERTYPE	= "containerType";
	public static final String KEY_CLASSES_MEMBERS_DEPEND			= "depend";
	public static final String KEY_CLASSES_MEMBERS_ITEMTYPE			= "itemType";
	public static final String KEY_CLASSES_MEMBERS_LANGUAGE			= "language";
	public static final String KEY_CLASSES_MEMBERS_OFFSET			= "offset";
	public static final String KEY_CLASSES_MEMBERS_ONDEMAND			= "onDemand";
	public static final String KEY_CLASSES_MEMBERS_SERIALIZED		= "serialized";
	public static final String KEY_CLASSES_MEMBERS_EMBEDDED			= "embedded";
	public static final String KEY_CLASSES_MEMBERS_ITEMS_EMBEDDED	= "itemsEmbedded";
	public static final String KEY_CLASSES_MEMBERS_TYPE				= "type";
	public static final String KEY_CLASSES_MEMBERS_UNICODE			= "unicode";

	/**
	 * Database keys; name, oneFile and schema are the same strings as KEYWORD_NAME,
	 * KEYWORD_ONEFILE and KEYWORD_SCHEMA.
	 */
	public static final String KEY_DATABASES_LOCATION		= "location";
	public static final String KEY_DATABASES_NAME			= "name";
	public static final String KEY_DATABASES_ONEFILE		= "oneFile";
	public static final String KEY_DATABASES_SCHEMA			= "schema";

	/**
	 * KEY_GLOBAL_BACKEND is "backend", which differs from the section name SECTION_BACKENDS,
	 * "backends", by its final letter.
	 */
	public static final String KEY_GLOBAL_BACKEND			    = "backend";
	public static final String KEY_GLOBAL_CONTAINERTYPE		    = "containerType";
	public static final String KEY_GLOBAL_DEFAULTDATABASEPATH	= "defaultDatabasePath";
	public static final String KEY_GLOBAL_WORKINGDIR			= "workingDir";
	public static final String KEY_GLOBAL_ONEFILE			    = "oneFile";
	public static final String KEY_GLOBAL_ROOTPATH			    = "rootPath";
	public static final String KEY_GLOBAL_UNICODE			    = "unicode";
	public static final String KEY_GLOBAL_LANGUAGE			    = "language";
	public static final String KEY_GLOBAL_VERBOSEMODE			= "verboseMode";
	public static final String KEY_GLOBAL_BINDING			    = "binding";


	/**
	 * maxEntries and maxDupEntries have no counterpart among the other key groups.
	 */
	public static final String KEY_INDEXES_CLASS			    = "class";
	public static final String KEY_INDEXES_EXTRACTOR			= "extractor";
	public static final String KEY_INDEXES_FULLTEXT			    = "fulltext";
	public static final String KEY_INDEXES_MEMBERS			    = "members";
	public static final String KEY_INDEXES_SERVICE			    = "service";
	public static final String KEY_INDEXES_UNIQUE			    = "unique";
	public static final String KEY_INDEXES_EXPLICIT			    = "explicit";
	public static final String KEY_INDEXES_MAX_ENTRIES	    	= "maxEntries";
	public static final String KEY_INDEXES_MAX_DUP_ENTRIES		= "maxDupEntries";

	/**
	 * "parameters" appears here, in KEY_INDEXES_SERVICES_PARAMETERS and in KEYWORD_PARAMETERS as
	 * the same string.
	 */
	public static final String KEY_INDEXES_EXTRACTORS_INCLUDEMEMBERS	= "includeMembers";
	public static final String KEY_INDEXES_EXTRACTORS_EXCLUDEMEMBERS	= "excludeMembers";
	public static final String KEY_INDEXES_EXTRACTORS_INCLUDETYPES      = "includeTypes";
	public static final String KEY_INDEXES_EXTRACTORS_PARAMETERS        = "parameters";

	public static final String KEY_INDEXES_SERVICES_PARAMETERS	= "parameters";

	/**
	 * Interface keys mirror the class keys of the same names; "implementation" is the only key
	 * that exists just for interfaces.
	 */
	public static final String KEY_INTERFACES_ALIAS	= "alias";
	public static final String KEY_INTERFACES_ABSTRACT	= "abstract";
	public static final String KEY_INTERFACES_CLASSID	= "classId";
	public static final String KEY_INTERFACES_CLASSVERSION	= "classVersion";
	public static final String KEY_INTERFACES_DEFINE	= "define";
	public static final String KEY_INTERFACES_HASEXTENT	= "hasExtent";
	public static final String KEY_INTERFACES_IMPLEMENTATION  	= "implementation";
	public static final String KEY_INTERFACES_PARENTS   	= "parents";
	public static final String KEY_INTERFACES_PATH	= "path";
	public static final String KEY_INTERFACES_PERSISTENT 	= "persistent";
	public static final String KEY_INTERFACES_SCHEMA  	= "schema";
	public static final String KEY_INTERFACES_SYSTEMCLASS  	= "systemClass";
	public static final String KEY_INTERFACES_WEAK  	= "weak";

	/**
	 * Keys used for each member listed in an index.
	 */
	public static final String KEY_INDEXES_MEMBERS_DESCENDING	= "descending";
	public static final String KEY_INDEXES_MEMBERS_LEXICALORDER	= "lexicalOrder";
	public static final String KEY_INDEXES_MEMBERS_SIGNIFICANCE	= "significance";

	/**
	 * Master schema entries take the schema keys plus "subschemata".
	 */
	public static final String KEY_MASTERSCHEMATA_NAME	    = "name";
	public static final String KEY_MASTERSCHEMATA_ONEFILE	= "oneFile";
	public static final String KEY_MASTERSCHEMATA_SERVER	= "server";
	public static final String KEY_MASTERSCHEMATA_SUBSCHEMATA	= "subschemata";

	public static final String KEY_SCHEMATA_NAME	        = "name";
	public static final String KEY_SCHEMATA_ONEFILE	        = "oneFile";
	public static final String KEY_SCHEMATA_SERVER	        = "server";

	/**
	 * The packages section uses a single key, "schema".
	 */
	public static final String KEY_PACKAGES_SCHEMA			= "schema";

    /**
     * Size keys, grouped under sizeInfo.
     */
    public static final String KEY_SIZE_INFO = "sizeInfo";
    public static final String KEY_AVERAGE_SIZE = "averageSize";
    public static final String KEY_AVERAGE_LENGTH = "averageLength";
    public static final String KEY_NUMBER_OF_OBJECTS = "numberOfObjects";
    public static final String KEY_AVERAGE_DUPLICATES_PER_KEY = "averageDuplicatesPerKey";

	public static final String SECTION_BACKENDS = "backends";
	/**
	 * The three backend section names equal KEYWORD_POET, KEYWORD_NAVAJO and KEYWORD_J2.
	 */
	public static final String SECTION_BACKENDS_POET = "poet";
	public static final String SECTION_BACKENDS_NAVAJO = "navajo";
	public static final String SECTION_BACKENDS_J2 = "j2";

	public static final String KEY_BACKENDS_BLOCKSIZE = "blockSize";
	public static final String KEY_BACKENDS_PAGESIZE = "pageSize";
	public static final String KEY_BACKENDS_CHECKSUMTYPE = "checksumType";
	public static final String KEY_BACKENDS_FREESPACEMANAGER = "freespaceManager";

	/**
	 * Same string as KEY_GLOBAL_DEFAULTDATABASEPATH and KEYWORD_DEFAULTDATABASEPATH.
	 */
	public static final String KEY_BACKENDS_DEFAULTDATABASEPATH = "defaultDatabasePath";


}
