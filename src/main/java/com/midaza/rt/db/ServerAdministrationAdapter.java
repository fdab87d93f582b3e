package com.midaza.rt.db;

/**
 * The server administration of a backend
 * ({@link AdapterFactory#makeServerAdministration(LocalPersManagerFactory)}).
 */
public interface ServerAdministrationAdapter
{
}
