/*
 * Native operations on a class value. Base classes are attached by name string, while members are
 * attached as values from a member create(). Base, derived and member entries are read back by
 * list index, and the class carries an abstract flag.
 */
package com.midaza.tools.schema.lib;

import com.midaza.tools.schema.SchemaException;

public abstract class ClassMethods extends TypeMethods {
	native public static void addBaseClass(int clazz, String baseClassName, boolean isPrimary, boolean isPublic) throws SchemaException;
	native public static void addMember(int clazz, int member) throws SchemaException;
	/**
	 * listIndex goes straight to native code, so any range rule is applied there.
	 */
	native public static int getBaseClass(int clazz, int listIndex);
	native public static int getDerivedClass(int clazz, int listIndex);
	native public static int getMember(int clazz, int listIndex);
	native public static boolean isAbstractClass(int clazz);
	native public static boolean isUserDefinedClass(int clazz);
	native public static void setAbstractClass(int clazz, boolean isAbstract);
}
