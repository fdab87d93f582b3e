/*
 * Static natives that build index descriptions. The create* methods return int values for entries
 * and descriptions, and the add* and set* methods link those values together and fill in their
 * properties. An entry must exist before it can be passed on, so it is created first. It is then
 * attached to a description with setIndexEntry, or to a compound entry with
 * addIndexEntryToCompoundIndexEntry or setSubIndexEntry.
 */
package com.midaza.tools.schema.lib;

import com.midaza.tools.schema.SchemaException;

public abstract class IndexMethods {

	// object construction
	public native static void addIndexEntryToCompoundIndexEntry(int compoundIndexEntry, int indexEntry) throws SchemaException;
	/**
	 * Unlike its neighbours it declares no SchemaException, so a failure here cannot surface as
	 * that checked exception.
	 */
	public native static void addParamToFulltextIndexEntry(int fulltextIndexEntry, String paramKeyword, String paramValue, boolean isStopword);

	// object creation
	public native static int createClassIndexEntry() throws SchemaException;
	public native static int createCompoundIndexEntry() throws SchemaException;
	public native static int createFulltextIndexEntry() throws SchemaException;
	/**
	 * This is the only creator that takes arguments; the service name can also be set later
	 * through setIndexServiceName.
	 */
	public native static int createIndexDescription(String name, String serviceName) throws SchemaException;
	public native static int createIndexMemberEntry() throws SchemaException;

	// property accessor
	public native static void setDescending(int indexMemberEntry, boolean isDescending);
	/**
	 * isPrimary marks whether the entry is attached to the description as its primary one.
	 */
	public native static void setIndexEntry(int indexDescription, int indexEntry, boolean isPrimary) throws SchemaException;
	public native static void setIndexMemberName(int indexMemberEntry, String memberName) throws SchemaException;
	public native static void setIndexMemberSignificance(int indexMemberEntry, short significance) throws SchemaException;
	public native static void setIndexMemberUseI18N(int indexMemberEntry, boolean useI18N) throws SchemaException;
	public native static void setIndexServiceName(int indexDescription, String serviceName);
	/**
	 * Links a compound entry to a sub-entry, next to the list-style
	 * addIndexEntryToCompoundIndexEntry.
	 */
	public native static void setSubIndexEntry(int compoundIndexEntry, int subIndexEntry) throws SchemaException;
}
