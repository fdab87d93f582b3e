/*
 * Groups sub schema configurations under one schema configuration, keyed by each sub schema's
 * name, and registers the inherited passUpConfigurationChangeListener on every added sub schema so
 * its changes reach this object's listeners. visit reports this schema's own attributes first,
 * then each sub schema, all between startMasterSchemaConfiguration and finishedMasterSchema.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.DbOrSchemaMetaData;

import java.util.HashMap;
import java.util.Map;

/**
 * A schema configuration that holds sub schema configurations, keyed by name.
 * Changes of a sub schema are passed up to the listeners of this configuration.
 */
public
class MasterSchemaConfiguration extends SchemaConfiguration {
      private Map name2SubSchemaConfiguration;
    public MasterSchemaConfiguration(GlobalConfiguration globalConfiguration, DbOrSchemaMetaData schemaMetaData) {
        super(globalConfiguration, schemaMetaData);
        name2SubSchemaConfiguration = new HashMap();
    }
    public void addSchemaConfiguration(SchemaConfiguration subSchemaConfiguration) {
        // Adding a second sub schema with an existing name replaces the first one in the map.
        name2SubSchemaConfiguration.put(
            subSchemaConfiguration.getName(),
            subSchemaConfiguration
          );
        subSchemaConfiguration.addConfigurationChangeListener(
            passUpConfigurationChangeListener
          );
    }
    public SchemaConfiguration[] getSubSchemaConfiguration() {
        // HashMap gives no fixed order, so the order of this array, and the order in which visit
        // walks the sub schemas, is unspecified.
        return (SchemaConfiguration[])name2SubSchemaConfiguration.values().toArray(new SchemaConfiguration[0]);
    }
    public SchemaConfiguration getSubSchemaConfiguration(String name) {
        return (SchemaConfiguration)name2SubSchemaConfiguration.get(name);
    }
    public void visit(ConfigurationVisitor v) {
        // When the visitor returns false, nothing below is visited and finishedMasterSchema is not
        // called.
        if (v.startMasterSchemaConfiguration(this)) {
            super.visit(v);
            SchemaConfiguration[] subSchemaConfigurations
              = getSubSchemaConfiguration();
            for (int i = 0; i < subSchemaConfigurations.length; i++) {
                subSchemaConfigurations[i].visit(v);
            }
            v.finishedMasterSchema();
        }
    }
}
