package com.midaza.tools.schema;

/**
 * Exception signalling that a sub schema is still open.
 */
public class SubSchemaOpenException extends SchemaException {
	/**
	 * @param msg
	 */
	public SubSchemaOpenException(String msg) {
		// The message is passed on unchanged. errNo stays -1 and the names stay null.
		super(msg);
	}

}
