/*
 * Integer codes for access methods, ranging from MIN_VALUE 0, which is UNKNOWN, to MAX_VALUE 2,
 * which is INDIRECT.
 */
package com.midaza.tools.schema;

/**
 * ENUMERATION
 */
public interface AccessMethod
{
	public static final int MIN_VALUE = 0;
		public static final int UNKNOWN = 0;
		public static final int DIRECT = 1;
		public static final int INDIRECT = 2;
	public static final int MAX_VALUE = INDIRECT;
}
