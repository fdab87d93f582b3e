package com.midaza.jdo.safety;

/**
 * Supplies the files of a shadow database. NavajoBackend hands it to the
 * shadow database service, which it loads by name.
 */
public interface ShadowFileFactory
{
}
