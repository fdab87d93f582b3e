package com.midaza.tools.schema;

/**
 * Schema affected exception. If a schema is in closed mode
 * and a function requiring an open schema is executed,
 * this exception will be thrown.
 */
public class SchemaClosedException extends SchemaException {
/**
 * SchemaClosedException constructor comment.
 */
public SchemaClosedException() {
	// Fixed message. errNo stays -1 and the name fields stay null.
	super("schema closed");
}
}
