package com.midaza.rt.db;

/**
 * An extent as a backend makes it
 * ({@link AdapterFactory#makeExtent(PersistenceManagerAdapter, String, boolean)}).
 * Every backend extent is a {@link LocalExtent}.
 */
public interface ExtentAdapter
{
}
