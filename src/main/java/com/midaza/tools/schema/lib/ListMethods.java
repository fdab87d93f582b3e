/*
 * Native getters and setters for a list value's list type and its item type. The item type is set
 * either as a type value or as a base type id. Several subclasses add a create().
 */
package com.midaza.tools.schema.lib;

public abstract class ListMethods extends ContainerMethods {
	native public static int getBaseTypeIdOfListItems(int list);
	native public static void setBaseTypeOfListItems(int list, int baseType);
	native public static void setListType(int list, int listType);
	native public static int getListType(int list);
	native public static int getTypeOfListItems(int list);
	native public static void setTypeOfListItems(int list, int type);
}
