/*
 * Native get and set of a working directory string; set can throw SchemaException.
 */
package com.midaza.tools.schema.lib;

import com.midaza.tools.schema.SchemaException;

public abstract class WorkingDirectoryMethods {
	native public static String get();
	native public static void set(String dbArea) throws SchemaException;
}
