package com.midaza.tools.ptj.configuration;

/**
 * Knows how to give information about a named type.
 *
 **/
public interface PcTypeManager {
    /**
     * Returns names of basic types.
     **/
    String[] getBasicTypeNames();
    /**
     * Returns names of types usable as collection items.
     */
    String[] getCollectionItemTypeNames();
    /**
     * Returns the names of the classes implementing the given interface.
     */
     String[] getInterfaceImplementationClassesNames(String s);
    /**
     * Returns the names of the persistence capable types.
     */
    String[] getPersistenceCapableTypeNames();
}
