package com.midaza.tools.schema;

/**
 * Schema affected exception. Usually, a SchemaException is generated
 * when executing some methods of the Schema, MetaOject or Attribute
 * classes.
 */
public class SchemaException extends java.lang.Exception {
	private String className;
	private String fieldName;
	private String indexName;
	/**
	 * -1 means no error code was supplied. getErrorCode() returns it unchanged.
	 */
	private int errNo = -1;
	
/**
 * 
 * @param message java.lang.String
 */
public SchemaException(String message) {
	super(message);
}
/**
 * 
 * @param message java.lang.String
 * @param errNo error code
 */
public SchemaException(String message, int errNo) {
	super(message);
	this.errNo = errNo;
}
/**
 * 
 * @param message java.lang.String
 */
public SchemaException(String message, String className, String fieldName, String indexName) {
	// Any name may be null. errNo stays -1 with this constructor.
	super(message);
	this.className = className;
	this.fieldName = fieldName;
	this.indexName = indexName;
}
/**
 * 
 * @param message java.lang.String
 */
public SchemaException(String message, String className, String fieldName, String indexName, int errNo) {
	// Sets the names first, then replaces the default -1 code.
	this(message, className, fieldName, indexName);
	this.errNo = errNo;
}
/**
 * @return String
 */
public String getClassName() {
	return className;
}
public int getErrorCode() {
	return errNo;
}
/**
 * @return String
 */
public String getFieldName() {
	return fieldName;
}
/**
 * @return String
 */
public String getIndexName() {
	return indexName;
}
}
