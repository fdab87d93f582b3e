package com.midaza.rt.jdoql;

import com.midaza.rt.db.LocalPersistenceManager;

import javax.jdo.Extent;
import javax.jdo.Query;

/**
 * Makes the JDOQL queries of a LocalPersistenceManager (its newQuery methods).
 */
public final class QueryFactory {

    private QueryFactory() {
    }

    /**
     * A new empty query of pm.
     */
    public static Query makeQuery(LocalPersistenceManager pm) {
        return new JDOQLQuery(pm);
    }

    /**
     * A query of pm made from obj, as PersistenceManager.newQuery(Object) takes it: from another
     * JDOQL query of this runtime (possibly of another persistence manager, or serialized and
     * restored), all settings but the candidates are copied; an Extent becomes the candidates;
     * null gives an empty query. Single-string queries (a String) are a JDO 2 feature and not
     * supported.
     */
    public static Query makeQuery(LocalPersistenceManager pm, Object obj) {
        if (obj == null)
            return new JDOQLQuery(pm);
        if (obj instanceof JDOQLQuery)
            return new JDOQLQuery(pm, (JDOQLQuery) obj);
        if (obj instanceof Extent) {
            Query q = new JDOQLQuery(pm);
            q.setCandidates((Extent) obj);
            return q;
        }
        if (obj instanceof String)
            throw pm.bindingSupport().unsupported("single-string JDOQL query");
        throw pm.bindingSupport().queryException("Cannot make a JDOQL query from "
                                                 + obj.getClass().getName());
    }
}
