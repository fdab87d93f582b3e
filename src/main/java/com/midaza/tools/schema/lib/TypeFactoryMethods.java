/*
 * One native that maps a type value to a Java class name string.
 */
package com.midaza.tools.schema.lib;

public abstract class TypeFactoryMethods {
	native public static String getJavaClassName(int type);
}
