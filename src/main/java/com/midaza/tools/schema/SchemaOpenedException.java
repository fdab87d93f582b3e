/*
 * Thrown when create or open finds a schema with the same complete name already registered as
 * open.
 */
package com.midaza.tools.schema;

public class SchemaOpenedException extends SchemaException {
/**
 * SchemaOpenedException constructor comment.
 */
public SchemaOpenedException() {
	super("schema already opened");
}
}
