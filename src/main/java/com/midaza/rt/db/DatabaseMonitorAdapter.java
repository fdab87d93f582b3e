package com.midaza.rt.db;

/**
 * The database monitor of a backend
 * ({@link AdapterFactory#makeDatabaseMonitor(LocalPersManagerFactory)}).
 */
public interface DatabaseMonitorAdapter
{
}
