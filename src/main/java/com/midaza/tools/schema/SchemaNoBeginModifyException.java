package com.midaza.tools.schema;

/**
 * Schema affected exception.
 * Raised, if schema modification commands are executed before a
 * schema modification session has been opened.
 */
public class SchemaNoBeginModifyException extends SchemaException {
/**
 * SchemaNoBeginModifyException constructor comment.
 */
public SchemaNoBeginModifyException() {
	// Fixed message, thrown by Schema.checkModify(). errNo stays -1 and the names stay null.
	super("beginModify() not called");
}
}
