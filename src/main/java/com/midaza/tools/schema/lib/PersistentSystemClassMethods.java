/*
 * Adds a native create() for system classes on top of the persistent class natives.
 */
package com.midaza.tools.schema.lib;

public abstract class PersistentSystemClassMethods extends PersistentClassMethods {
	native public static int create();
}
