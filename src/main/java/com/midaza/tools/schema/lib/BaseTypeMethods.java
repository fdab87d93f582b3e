/*
 * Adds one native name lookup that takes both a schema and a type value.
 */
package com.midaza.tools.schema.lib;

public abstract class BaseTypeMethods extends TypeMethods {
	native public static String getTypeManagerName(int schema, int type);
}
