/*
 * Native get and set of a type's name, plus reads of its link name and of the schema value it
 * belongs to.
 */
package com.midaza.tools.schema.lib;

public abstract class TypeMethods {
    native public static String getLinkName(int type);
    native public static int getSchema(int type);
    native public static String getTypeName(int type);
    native public static void setTypeName(int type, String typeName);
}
