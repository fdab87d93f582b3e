package com.midaza.jdo.admin;

import java.util.Properties;

/**
 * Describes one security setting of a persistence manager factory: the recoding, encryption or
 * communication method (see LocalPersManagerFactory.set*Description) by its name and the
 * properties it takes, e.g. a key.
 */
public class SecurityDescription {

    private final String name;
    private final Properties properties;

    /**
     * @param name the name of the method
     * @param properties the properties of the method, or null for none
     */
    public SecurityDescription(String name, Properties properties) {
        this.name = name;
        this.properties = properties == null ? new Properties() : properties;
    }

    public String getName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }
}
