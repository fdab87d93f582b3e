/*
 * Adds native get and set of an int item access method on a list value.
 */
package com.midaza.tools.schema.lib;

public abstract class ClassListMethods extends ListMethods {
	native public static int getItemAccessMethod(int list);
	native public static void setItemAccessMethod(int list, int itemAccessMethod);
}
