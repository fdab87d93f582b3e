package com.midaza.tools.schema;

/**
 * Schema affected exception.
 * Raised, if executing a runtime schema method before
 * an access session has been opened.
 */
public class SchemaNoAccessException extends SchemaException {
/**
 * SchemaNoAccessException constructor comment.
 * @param s java.lang.String
 */
public SchemaNoAccessException(String s) {
	// The message is passed on unchanged. errNo stays -1 and the names stay null.
	super(s);
}

}
