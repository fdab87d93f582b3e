package com.midaza.tools.ptj.configuration;

/**
 * Provides access to SchemaConfigurations and their names.
 **/
public interface SchemataManager {
    /**
     * Gives all schema configurations at once, next to their names below.
     */
    SchemaConfiguration[] getSchemaConfiguration();
    String[] getSchemaNames();
}
