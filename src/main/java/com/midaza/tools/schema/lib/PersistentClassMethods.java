/*
 * Native operations on a persistent class. It can be created, have an index description attached
 * by its int value, and give back its id, its version and a per-language alias. It also carries an
 * extent flag that can be read and set.
 */
package com.midaza.tools.schema.lib;

import com.midaza.tools.schema.SchemaException;

public abstract class PersistentClassMethods extends ClassMethods {
	native public static void addIndexDescription(int persistentClass, int idx) throws SchemaException;
	native public static int create();
	/**
	 * The alias lookup is keyed by a language string and can throw SchemaException.
	 */
	native public static String getAlias(int persistentClass, String language) throws SchemaException;
	native public static int getClassId(int persistentClass);
	native public static int getClassVersion(int persistentClass);
	native public static boolean hasExtent(int persistentClass);
	native public static void setHasExtent(int persistentClass, boolean hasExtent);
}
