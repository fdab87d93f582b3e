/*
 * Adds a native create(), returning an int, to the inherited member natives.
 */
package com.midaza.tools.schema.lib;

public abstract class BaseTypeMemberMethods extends MemberMethods {
	native public static int create();
}
