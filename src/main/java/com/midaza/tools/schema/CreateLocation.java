package com.midaza.tools.schema;

/**
 * ENUMERATION
 */
public interface CreateLocation
{
	/**
	 * Valid values run from MIN_VALUE to MAX_VALUE, 0 to 2, with LOCAL equal to MIN_VALUE.
	 */
	public static final int MIN_VALUE = 0;
		/**
		 *  Instance has to be generated only in this schema component
		 */
		public static final int LOCAL = 0;
		/**
		 * Instance has to be generated at the location of the given `MetaType'
		 */
		public static final int SAME = 1;
		/**
		 * Instance has to be generated in all schemas "importing" this one.
		 */
		public static final int SCHEMA = 2;
	public static final int MAX_VALUE = SCHEMA;
}
