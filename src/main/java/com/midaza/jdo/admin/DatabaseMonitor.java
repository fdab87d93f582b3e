package com.midaza.jdo.admin;

import com.midaza.rt.db.LocalPersistenceManager;

import java.util.Date;
import java.util.Properties;

import javax.jdo.PersistenceManager;

/**
 * Reports facts about the database a persistence manager works on.
 */
public final class DatabaseMonitor {

    private DatabaseMonitor() {
    }

    /**
     * When the database was created, or null if the backend does not know.
     */
    public static Date getCreationTime(PersistenceManager pm) {
        return ((LocalPersistenceManager) pm).getCreationTime();
    }

    /**
     * The settings and statistics of the database as the backend reports them, e.g. "pageSize"
     * and "usedBlocks" for the pure Java backend. Empty if the backend reports nothing.
     */
    public static Properties getDatabaseInfo(PersistenceManager pm) {
        return ((LocalPersistenceManager) pm).getDatabase().addInfo(new Properties());
    }
}
