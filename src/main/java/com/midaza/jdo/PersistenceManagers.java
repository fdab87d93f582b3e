package com.midaza.jdo;

import com.midaza.rt.db.PersistenceManagerAdapter;

import javax.jdo.PersistenceManager;

/**
 * Helpers for the persistence managers of the runtime.
 */
public final class PersistenceManagers {

    private PersistenceManagers() {
    }

    /**
     * The persistence manager a backend made, as a JDO persistence manager.
     */
    public static PersistenceManager cast(PersistenceManagerAdapter pm) {
        return pm;
    }
}
