/*
 * Native operations on a master schema that holds named sub-schemata. One is created or opened by
 * database name and host. Sub-schemata are added or removed by name, counted, and fetched by
 * index.
 */
package com.midaza.tools.schema.lib;

import com.midaza.tools.schema.SchemaException;

public abstract class MasterSchemaMethods extends SchemaMethods {
	native public static void addSubSchema(int masterSchema, String subSchemaName) throws SchemaException;
	native public static int create(String databaseName, String host, int dbOption, boolean trace) throws SchemaException;
	native public static int getNumberOfSubSchemata(int masterSchema);
	/**
	 * Used together with getNumberOfSubSchemata to reach each sub-schema by its index.
	 */
	native public static int getSubSchema(int masterSchema, int index) throws SchemaException;
	native public static int open(String databaseName, String host, int dbOption) throws SchemaException;
	native public static void removeSubSchema(int masterSchema, String subSchemaName) throws SchemaException;
	/**
	 * Static on the names alone: it takes no master schema value, unlike the other modifiers.
	 */
	native public static void update(String databaseName, String host) throws SchemaException;
}
