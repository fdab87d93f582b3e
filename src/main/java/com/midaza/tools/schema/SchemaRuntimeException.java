package com.midaza.tools.schema;

public class SchemaRuntimeException extends RuntimeException {
/**
 * runtime exception for schema component
 */
public SchemaRuntimeException(String msg) {
	// Unchecked, so callers such as addBoundMetaType need not catch it.
	super(msg);
}
}
