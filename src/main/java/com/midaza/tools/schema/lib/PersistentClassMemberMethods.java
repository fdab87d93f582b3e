/*
 * Adds a native create(), returning an int, to the class member natives.
 */
package com.midaza.tools.schema.lib;

public abstract class PersistentClassMemberMethods extends ClassMemberMethods {
	native public static int create();
}
