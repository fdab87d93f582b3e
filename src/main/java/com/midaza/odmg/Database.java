package com.midaza.odmg;

import com.midaza.rt.db.LocalPersManagerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A database of the ODMG binding: the ODMG view of a persistence manager factory and the URL it
 * is connected to.
 * <p>
 * The databases that are open are entered by URL in a registry shared by the whole VM, so that
 * the database of a factory can be found ({@link #_pt_get(LocalPersManagerFactory)}). After the
 * factory reconnected to another server, the binding takes the old URL out of the registry
 * ({@link #_pt_removeURL(String)}).
 */
public class Database {

    /**
     * The open databases, by URL.
     */
    private static final Map databases = new HashMap();

    private LocalPersManagerFactory factory;
    private String url;

    /**
     * A database that is not open: it has no factory and no URL.
     */
    public Database() {
    }

    /**
     * The URL of the database, or null if it is not open.
     */
    public String getURL() {
        return url;
    }

    /**
     * The open database whose factory is the given one, or null if there is none.
     */
    public static Database _pt_get(LocalPersManagerFactory pmf) {
        synchronized (databases) {
            for (Iterator i = databases.values().iterator(); i.hasNext();) {
                Database db = (Database) i.next();
                if (db.factory == pmf) {
                    return db;
                }
            }
            return null;
        }
    }

    /**
     * Takes the database of the given URL out of the registry; does nothing if there is none.
     */
    public static void _pt_removeURL(String url) {
        synchronized (databases) {
            databases.remove(url);
        }
    }
}
