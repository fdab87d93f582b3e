package com.midaza.tools.schema.lib;

/**
 * Native getters and setters for a member's name, type, access, storage class, array length and
 * flags. The type can be set by name with setMemberTypeName or as a base type id. It is read back
 * only as an int, through getMemberType or getMemberTypeBaseTypeId. The int member argument is the
 * value that a subclass's create() returns.
 */
public abstract class MemberMethods {
	native public static int getAccessMethod(int member);
	native public static int getAccessSpecifier(int member);
	native public static String getMemberName(int member);
	native public static int getMemberType(int member);
	native public static int getMemberTypeBaseTypeId(int member);
	native public static int getNumberOfArrayItems(int member);
	native public static int getStorageClass(int member);
	/**
	 * There is no setter for the array flag here; only the item count is set.
	 */
	native public static boolean isArray(int member);
	native public static boolean isDependent(int member);
	native public static boolean isFinal(int member);
	native public static boolean isInitWithNullValues(int member);
	native public static boolean isTransient(int member);
	native public static boolean isVolatile(int member);
	native public static void setAccessMethod(int member, int accessMethod);
	native public static void setAccessSpecifier(int member, int accessSpecifier);
	native public static void setDependent(int member, boolean isDependent);
	native public static void setFinal(int member, boolean isFinal);
	native public static void setInitWithNullValues(int member, boolean isInitWithNullValues);
	native public static void setMemberName(int member, String name);
	native public static void setMemberTypeBaseTypeId(int member, int baseTypeId);
	/**
	 * Set-only: no method of this class reads the name given here back as a string.
	 */
	native public static void setMemberTypeName(int member, String typeName);
	native public static void setNumberOfArrayItems(int member, int numberOfArrayItems);
	native public static void setStorageClass(int member, int storageClass);
	native public static void setTransient(int member, boolean isTransient);
	native public static void setVolatile(int member, boolean isVolatile);
}
