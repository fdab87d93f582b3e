package com.midaza.rt.db;

/**
 * The implementation of a blob as a backend makes it
 * ({@link AdapterFactory#makeBlob(PersistenceManagerAdapter, short)}); the
 * binding wraps it into its blob class ({@link BindingSupport#makeBlob(BlobAdapter)}).
 * Every backend blob is a {@link LocalBlob}.
 */
public interface BlobAdapter
{
}
