package com.midaza.jdo;

import com.midaza.rt.db.LocalPersManagerFactory;

import javax.jdo.PersistenceManagerFactory;

/**
 * Creates and handles the persistence manager factories of the runtime without going through
 * JDOHelper.
 */
public final class PersistenceManagerFactories {

    private PersistenceManagerFactories() {
    }

    /**
     * A new factory that is not yet attached to a database; set its connection URL before asking
     * it for a persistence manager.
     */
    public static PersistenceManagerFactory getFactory() {
        return new LocalPersManagerFactory();
    }

    /**
     * Closes the factory with all its persistence managers and databases.
     */
    public static void closeAll(PersistenceManagerFactory pmf) {
        pmf.close();
    }

    /**
     * Whether the factory's class managers know the ODMG classes (collections, names) as
     * built-in types, so that databases written through the ODMG binding can be read.
     */
    public static void setIncludeOdmgBuiltInTypes(PersistenceManagerFactory pmf, boolean include) {
        ((LocalPersManagerFactory) pmf).setIncludeOdmgBuiltInTypes(include);
    }
}
