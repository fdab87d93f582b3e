/*
 * Integer codes for access specifiers, in which UNDEFINED and PACKAGE share 0, plus a lookup from
 * a keyword to its code.
 */
package com.midaza.tools.schema;

/**
 * UTILITY CLASS
 */
public class AccessSpecifier
{
	public static final int MIN_VALUE = 0;
		public static final int UNDEFINED = 0;
		public static final int PACKAGE = 0;
		public static final int PRIVATE = 1;
		public static final int PROTECTED = 2;
		public static final int PUBLIC = 3;
	public static final int MAX_VALUE = PUBLIC;
	
	/**
	 * Matching is exact and case-sensitive; "package" or any unknown word gives 0, and a null
	 * keyword throws NullPointerException.
	 */
	public static int getByKeyword(String keyword)
	{
		if      (keyword.equals("public"))    return PUBLIC;
		else if (keyword.equals("protected")) return PROTECTED;
		else if (keyword.equals("private"))   return PRIVATE;
		else                                  return UNDEFINED;
	}
	
}
