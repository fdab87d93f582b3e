/*
 * Static natives for a schema value that create(...) or open(...) returns. They cover modifying
 * it, looking up types by id or name, reading its name, host and open mode, and closing it. Adding
 * a type yields a result value. That value is read through the get*FromAddTypeResult methods and
 * getLinkError, and is passed to releaseAddTypeResult. Link error values are classified by the
 * is*LinkError predicates. They are described by getErrorStringFromLinkError and the
 * getFailed*FromLinkError methods. Only the three-argument setClassAlias has a Java body.
 */
package com.midaza.tools.schema.lib;

import com.midaza.tools.schema.SchemaException;

public abstract class SchemaMethods
{
	native public static void abortModify(int schema) throws SchemaException;
	/**
	 * Returns a result value, not a status; the result code and change description come from the
	 * get*FromAddTypeResult methods.
	 */
	native public static int addType(int schema, int type, boolean removeAddType, int sharingMode, int requiredChangeDescriptions) throws SchemaException;
	native public static void beginModify(int schema) throws SchemaException;
	native public static void close(int schema) throws SchemaException;
	native public static int create(String databaseName, String host, int dbOption, boolean overwriteDatabase, String dbArea) throws SchemaException;
	native public static void createDatabase(int schema, String databaseName, int dbOption, boolean externallyManagedDatabase) throws SchemaException;
	native public static void endModify(int schema) throws SchemaException;
	native public static int getChangeDescriptionFromAddTypeResult(int addTypeResult);
	native public static String getErrorStringFromLinkError(int linkError);
	native public static String getFailedBaseTypeNameFromLinkError(int linkError);
	native public static String getFailedIndexNameFromLinkError(int linkError);
	native public static int getFailedMemberFromLinkError(int linkError);
	native public static int getFailedTypeFromLinkError(int linkError);
	native public static String getHost(int schema);
	/**
	 * Takes both the add-type result and a link error value, and returns a link error value for
	 * the is* and getFailed* methods.
	 */
	native public static int getLinkError(int addTypeResult, int linkError);
	native public static String getName(int schema);
	/**
	 * The lookups by id share the typeId and sharingMode arguments and differ in the kind of type
	 * value they return.
	 */
	native public static int getOnDemand(int schema, int typeId, int sharingMode) throws SchemaException;
	native public static int getOnDemandList(int schema, int typeId, int sharingMode) throws SchemaException;
	native public static int getOpenMode(int schema);
	native public static int getPersistentClass(int schema, int typeId, int sharingMode) throws SchemaException;
	native public static int getPersistentClassList(int schema, int typeId, int sharingMode) throws SchemaException;
	native public static int getResultCodeFromAddTypeResult(int addTypeResult);
	native public static int getTransientClass(int schema, int typeId, int sharingMode) throws SchemaException;
	native public static int getTransientClassList(int schema, int typeId, int sharingMode) throws SchemaException;
	native public static int getTypeById(int schema, int typeId, int sharingMode) throws SchemaException;
	native public static int getTypeByName(int schema, String typeName) throws SchemaException;
	/**
	 * Returns a list of types for a container type, using its own list sharing mode.
	 */
	native public static int getTypeList(int schema, int containerType, int listSharingMode) throws SchemaException;
	native public static int getTypeManager(int schema);
	native public static boolean isIndexLinkError(int linkError);
	native public static boolean isInheritanceLinkError(int linkError);
	native public static boolean isListLinkError(int linkError);
	native public static boolean isMemberLinkError(int linkError);
	native public static boolean isOnDemandLinkError(int linkError);
	native public static void loadApplicationClasses(int schema) throws SchemaException;
	native public static int open(String databaseName, String host, int dbOption, String dbArea) throws SchemaException;
	native public static void releaseAddTypeResult(int addTypeResult);
	native public static void setClassAlias(int schema, String typeName, String aliasName, String aliasLabel) throws SchemaException;
	/**
	 * Fills the fourth argument with a fixed label; for example setClassAlias(s, "A", "B") calls
	 * setClassAlias(s, "A", "B", "PtJava").
	 */
	public static void setClassAlias(int schema, String typeName, String aliasName) throws SchemaException {
		setClassAlias(schema, typeName, aliasName, "PtJava");
	}
	native public static void setClassWeak(int schema, String typeName, boolean isWeak) throws SchemaException;
	/**
	 * Unlike createDatabase, it returns a string.
	 */
	native public static String updateDatabase(int schema, String databaseName, String host, boolean overwriteDatabase) throws SchemaException;
}
