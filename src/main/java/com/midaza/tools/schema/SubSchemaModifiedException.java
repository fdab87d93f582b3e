package com.midaza.tools.schema;

/**
 * Exception signalling that a sub schema is still modified.
 */
public class SubSchemaModifiedException extends SchemaException {
	/**
	 * @param msg
	 */
	public SubSchemaModifiedException(String msg) {
		// The message is passed on unchanged. errNo stays -1 and the names stay null.
		super(msg);
	}

}
