package com.midaza.tools.schema;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Link failure that can carry a list of error descriptions.
 */
public class SchemaLinkException extends SchemaException {
	private Vector errorDescriptions;
/**
 * SchemaLinkException constructor comment.
 * @param msg java.lang.String
 */
public SchemaLinkException(String msg) {
	super(msg);
}

/**
 * 
 * @param msg java.lang.String
 * @param v java.util.Vector
 */
public SchemaLinkException(String msg, Vector v) {
	this(msg);
	errorDescriptions=v;
}

/**
 * @return java.util.Enumeration
 */
public Enumeration getErrorDescriptions() {
	// Created on first use, so callers always get a non-null, possibly empty, enumeration.
	if (errorDescriptions==null) {
		errorDescriptions=new java.util.Vector();
	}
	return errorDescriptions.elements();
}
}
