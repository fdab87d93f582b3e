package com.midaza.jdo.safety;

/**
 * Supplies the files of a shadow database. NavajoBackend hands it to the
 * shadow database service, which it loads by name.
 */
public interface ShadowFileFactory
{
    /**
     * The path of the shadow copy of a database file. The copy of its log is
     * kept beside it, under the same path followed by ".nlg".
     * @param databaseFileName the path of the database file
     */
    String getShadowFileName(String databaseFileName);
}
