/*
 * Native create() of an on-demand type, plus get and set of its persistent class value.
 */
package com.midaza.tools.schema.lib;

public abstract class OnDemandMethods extends TypeMethods {
	native public static int create();
	native public static int getPersistentClass(int onDemand);
	native public static void setPersistentClass(int onDemand, int persistentClass);
}
