package com.midaza.tools.schema;

/**
 * Interface for a handler of a MetaType registration. For a given MetaType,
 * after a schema decide that it should be added to its available MetaTypes, a
 * {@linkplain #metaTypeRegistered registration} will be called on the listener.
 */

public interface MetaTypeRegistrationResultListener
{
	/**
	 * Called, if a {@link MetaType} will be <code>add</code>'ed to a
	 * {@link Schema}.
	 * 
	 * @param schema
	 *            schema to be registered into
	 * 
	 * @param type
	 *            type to be registered into schema
	 * 
	 * @param result
	 *            the registration result {@link MetaTypeRegistrationResult }
	 */
	void metaTypeRegistered(Schema schema, MetaType type, MetaTypeRegistrationResult result);
}
