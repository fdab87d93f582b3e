/*
 * Adds a native create(), returning an int, to the class natives.
 */
package com.midaza.tools.schema.lib;

public abstract class TransientClassMethods extends ClassMethods {
	native public static int create();
}
