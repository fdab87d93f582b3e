package com.midaza.rt.db;

/**
 * A query as a backend makes it
 * ({@link AdapterFactory#makeQuery(PersistenceManagerAdapter)}).
 */
public interface QueryAdapter
{
    /**
     * Runs an OQL query of the backend (see OQLQuery).
     * @param query the OQL text, whose parameters are $1, $2, ...
     * @param parameters the values of the parameters, in order
     * @return the result, usually a collection
     */
    Object execute(String query, Object[] parameters);
}
