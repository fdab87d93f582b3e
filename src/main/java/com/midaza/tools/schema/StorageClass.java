package com.midaza.tools.schema;

/**
 * Storage class interface. Contains possible storage types
 * for member elements and MetaType instances.
 * @see MetaType
 * 
 */
public interface StorageClass {

	/**
	 * in order to do bounds checks
	 */
	static final int MIN_VALUE = 1;
	/**
	 * calculated storage class
	 */
	static final int DEFAULT = 1;
	/**
	 * undefined storage class
	 */
	static final int UNDEFINED = 2;
	/**
	 * static storage class
	 */
	static final int STATIC = 3;
	/**
	 * extern storage class
	 */
	static final int EXTERN = 4;
	/**
	 * auto storage class
	 */
	static final int AUTO = 5;
	/**
	 * register storage class
	 */
	static final int REGISTER = 6;
	/**
	 * inline storage class
	 */
	static final int INLINE = 7;
	/**
	 * in order to do bounds checks
	 */
	static final int MAX_VALUE = 7;

}
