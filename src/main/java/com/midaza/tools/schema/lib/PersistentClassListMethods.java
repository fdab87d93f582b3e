/*
 * Adds a native create(), returning an int, to the class list natives.
 */
package com.midaza.tools.schema.lib;

public abstract class PersistentClassListMethods extends ClassListMethods {
	native public static int create();
}
