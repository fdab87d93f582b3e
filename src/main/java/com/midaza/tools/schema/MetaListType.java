package com.midaza.tools.schema;

/**
 * List type constants
 */
public interface MetaListType {

	/** the min-value bound */
	final static int MIN_VALUE = 0;
	
	/** unknown list type */
	final static int UNKNOWN = 0;

	/** compact list type */
	final static int COMPACT = 1;

	/** large list type */
	final static int LARGE = 2;

	/** huge list type */
	final static int HUGE = 3;

	/** extent list type */
	final static int EXTENT = 4;

	/** the max-value bound*/
	final static int MAX_VALUE = 4;
	
}
