package com.midaza.rt.db;

/**
 * A cache of committed object states that all persistence managers of a database share
 * (LocalDatabase.getDatabaseCache; null means none). A persistence manager fills objects from it
 * instead of the backend, writes the objects a transaction committed to it, and removes objects
 * that were deleted or rolled back.
 */
public interface DatabaseCache {

    /**
     * Returns the reference (with class id) of a cached object, or null when it is not cached.
     */
    Referencable _isCached(Identifiable id);

    /**
     * Removes the object of the state manager from the cache.
     */
    void delete(LocalStateManager sm);

    /**
     * Whether the object of the state manager is cached.
     */
    boolean isCached(LocalStateManager sm);

    /**
     * Fills the object of the state manager from the cache; returns false when it is not cached.
     */
    boolean tryRead(LocalStateManager sm);

    /**
     * Stores the current state of the object of the state manager.
     */
    void write(LocalStateManager sm);
}
