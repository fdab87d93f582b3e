package com.midaza.tools.schema.lib;

/**
 * One native that maps a member value to a Java class name string.
 */
public abstract class MemberFactoryMethods {
	native public static String getJavaClassName(int member);
}
