package com.midaza.tools.schema;

/**
 * This interface is used by a {@link Schema} to collect results of a MetaType
 * registration into a {@link MetaTypeRegistrationResultListener}.
 */

public interface MetaTypeRegistrationResult
{
	// General Results
	/**
	 * The registration failed.
	 */
	final int RESULT_ERROR = -1;

	/**
	 * The registration result is not known.
	 */
	final int RESULT_UNKNOWN = 0;
	/**
	 * Values 1 and 2 report a type that was already registered, either unchanged or changed;
	 * getRegistrationResult returns one of -1 to 3.
	 */
	final int RESULT_SAME_AS_OLD_VERSION = 1;
	final int RESULT_CHANGED_OLD_VERSION = 2;

	/**
	 * A MetaType did not exist an is now newly registered.
	 */
	final int RESULT_NEW_METATYPE = 3;

	/**
	 * @return TRUE, if new classes were added
	 */
	boolean classesAdded();

	/**
	 * @return TRUE, if the disk layout has changed
	 */
	boolean diskLayoutChanged();

	//--------------------------------------------------------------------------
	/**
	 * @return the Result of a Schema adding a Type
	 */
	int getRegistrationResult();

	/**
	 * @return TRUE, if the index has changed
	 */
	boolean indexChanged();

	//--------------------------------------------------------------------------
	boolean memoryLayoutChanged();

	//--------------------------------------------------------------------------
	boolean minStructureChanged();

	/**
	 * Each flag reports one kind of change the registration caused.
	 */
	boolean structureChanged();
}
