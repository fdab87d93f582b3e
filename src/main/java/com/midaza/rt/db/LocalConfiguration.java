package com.midaza.rt.db;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.util.HashMap;
import java.util.Properties;

/**
 * The configuration of a factory: the properties and the configuration
 * (a {@link Context}) of each backend, by backend name (e.g. "navajo"), the
 * transaction properties and the query language.
 */
public class LocalConfiguration
{
    private final HashMap backendProperties = new HashMap(); // name to Properties
    private final HashMap backendConfigurations = new HashMap(); // name to Context
    private Properties transactionProperties = new Properties();
    private String language;

    /**
     * The configuration of the backend, or null if nothing was put into it.
     */
    public Context getBackendConfiguration(String backendName)
    {
        return (Context)backendConfigurations.get(backendName);
    }

    /**
     * The properties of the backend; empty properties if none were set.
     */
    public Properties getBackendProperties(String backendName)
    {
        Properties props = (Properties)backendProperties.get(backendName);
        return props == null ? new Properties() : props;
    }

    /**
     * Reads a value from the configuration of the backend.
     * @param keys the section path followed by the key, e.g.
     * {"classes", "com.acme.Person", "alias"}
     * @return the value, or defaultVal if the backend has no configuration or
     * the key is not set
     */
    public String getFromBackendConfiguration(String backendName, String keys[], String defaultVal)
        throws ContextException
    {
        Context ctx = getBackendConfiguration(backendName);
        if(ctx == null) return defaultVal;
        String[] section = new String[keys.length - 1];
        System.arraycopy(keys, 0, section, 0, section.length);
        return ctx.get(section, keys[keys.length - 1], defaultVal);
    }

    /**
     * The query language, or null if none was set.
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * The properties that every new transaction starts with.
     */
    public Properties getTransactionProperties()
    {
        return transactionProperties;
    }

    /**
     * Sets a value in the configuration of the backend, which is created if
     * needed. A null value removes the key.
     * @param keys the section path
     */
    public void putToBackendConfiguration(String backendName, String keys[], String key, String val)
        throws ContextException
    {
        Context ctx = getBackendConfiguration(backendName);
        if(ctx == null) {
            ctx = Context.create();
            backendConfigurations.put(backendName, ctx);
        }
        ctx.set(keys, key, val);
    }

    public void setBackendProperties(String backendName, Properties props)
    {
        backendProperties.put(backendName, props);
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public void setTransactionProperties(Properties props)
    {
        transactionProperties = props;
    }
}
