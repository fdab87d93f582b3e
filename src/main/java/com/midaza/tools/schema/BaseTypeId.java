package com.midaza.tools.schema;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Java type names to the base type ids of the schema (see {@link MetaBaseType}): the
 * primitives and their wrappers, String, java.util.Date and the blobs. BigInteger, BigDecimal and
 * Locale are stored as their string form, so they map to the string id.
 */
public final class BaseTypeId {

	/** type name to {plain id, id when the value may be null} */
	private static final Map ids = new HashMap();

	static {
		put("byte", "java.lang.Byte", 1, 29);
		put("short", "java.lang.Short", 2, 31);
		put("double", "java.lang.Double", 4, 38);
		put("float", "java.lang.Float", 5, 37);
		put("char", "java.lang.Character", 6, 32);
		put("int", "java.lang.Integer", 8, 33);
		put("long", "java.lang.Long", 27, 39);
		put("boolean", "java.lang.Boolean", 28, 28);
		put("java.lang.String", null, 12, 12);
		put("java.math.BigInteger", null, 12, 12);
		put("java.math.BigDecimal", null, 12, 12);
		put("java.util.Locale", null, 12, 12);
		put("java.util.Date", null, 20, 20);
		put("com.midaza.odmg.Blob", null, 19, 19);
		put("com.midaza.jdo.Blob", null, 19, 19);
		put("com.midaza.jdo.Date", null, 23, 23);
		put("com.midaza.jdo.Time", null, 24, 24);
	}

	private BaseTypeId() {
	}

	/**
	 * A primitive always gets its plain id; its wrapper gets the nullable id when nullable is true.
	 */
	private static void put(String primitive, String wrapper, int plain, int nullable) {
		ids.put(primitive, new int[] { plain, plain });
		if (wrapper != null)
			ids.put(wrapper, new int[] { plain, nullable });
	}

	/**
	 * Returns the base type id for a Java type name, for example 8 for "int" and 33 for a nullable
	 * "java.lang.Integer", or 0 if the type is no base type (a class).
	 *
	 * @param javaTypeName the fully qualified name, or the name of a primitive
	 * @param nullable whether a wrapper's value may be null
	 */
	public static int getBaseTypeId(String javaTypeName, boolean nullable) {
		int[] id = (int[]) ids.get(javaTypeName);
		return id == null ? 0 : id[nullable ? 1 : 0];
	}
}
