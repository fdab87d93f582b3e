/*
 * Extends the read side of DatabasesManager with a write side: adding and removing database
 * configurations by name, looking one up by name, and registering listeners for change events.
 */
package com.midaza.tools.ptj.configuration;

/**
 * databases configuration, configuration part of Databases interface
 * 
 */
public interface DatabasesConfiguration extends DatabasesManager 
{
    public abstract void addConfigurationChangeListener(
            ConfigurationChangeListener configurationChangeListener);

    public abstract void addDatabaseConfiguration(
            DatabaseConfiguration dbConfiguration);

    public abstract DatabaseConfiguration getDatabaseConfiguration(
            String name);

    public abstract void removeConfigurationChangeListener(
            ConfigurationChangeListener configurationChangeListener);

    public abstract boolean removeDatabaseConfiguration(String name);

}
