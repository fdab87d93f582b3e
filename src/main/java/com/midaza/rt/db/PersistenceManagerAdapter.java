package com.midaza.rt.db;

import javax.jdo.PersistenceManager;

/**
 * A persistence manager as a backend makes it
 * ({@link AdapterFactory#makePersistenceManager(javax.jdo.PersistenceManagerFactory, DatabaseAdapter)}).
 */
public interface PersistenceManagerAdapter extends PersistenceManager
{
    /**
     * Sets the sink that the manager reports its events to.
     */
    void setEventSink(EventSink sink);
}
