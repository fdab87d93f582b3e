/*
 * Extends SchemataManager's read access with adding and removing schema configurations by name and
 * with registering listeners for their changes.
 */
package com.midaza.tools.ptj.configuration;

public interface SchemataConfiguration extends SchemataManager {
    void addConfigurationChangeListener(ConfigurationChangeListener ccl);
    void addSchemaConfiguration(SchemaConfiguration subSchemaConfiguration);
    SchemaConfiguration getSchemaConfiguration(String name);
    void removeConfigurationChangeListener(ConfigurationChangeListener ccl);
    boolean removeSchemaConfiguration(String name);
}
