/*
 * Read-only view of the databases: all configurations as an array, and their names.
 */
package com.midaza.tools.ptj.configuration;

/**
 * databases configuration, manager part
 *
 */
public interface DatabasesManager
{

    public abstract DatabaseConfiguration[] getDatabaseConfiguration();

    public abstract String[] getDatabaseNames();

}
