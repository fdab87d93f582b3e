/*
 * Adds a native create(), returning an int, to the inherited list natives.
 */
package com.midaza.tools.schema.lib;

public abstract class OnDemandListMethods extends ListMethods {
	native public static int create();
}
