package com.midaza.tools.schema;

/**
 * Schema affected exception, raised if a schema already exists.
 */
public class SchemaAlreadyExistException extends SchemaException {
/**
 * SchemaAlreadyExistException constructor comment.
 * @param s java.lang.String
 */
public SchemaAlreadyExistException(String s) {
	// The message is passed on unchanged. errNo stays -1 and the names stay null.
	super(s);
}
}
