package com.midaza.rt.db;

/**
 * The transaction of a persistence manager as a backend makes it
 * ({@link AdapterFactory#makeTransaction(DatabaseAdapter, PersistenceManagerAdapter)}).
 * Every backend transaction is a {@link LocalTransaction}.
 */
public interface TransactionAdapter
{
}
