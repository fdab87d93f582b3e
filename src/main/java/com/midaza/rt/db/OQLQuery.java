package com.midaza.rt.db;

import java.util.Collection;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A query in OQL, the query language of ODMG, made by
 * <code>PersistenceManager.newQuery("org.odmg.OQL", text)</code>. The backend runs it (see
 * {@link QueryAdapter}); a backend without OQL refuses to make it. The whole query is in its
 * text, parameters included ($1, $2, ...), so the JDOQL parts of a query (class, candidates,
 * filter, declarations, ordering, ...) are not supported; the parameters are passed to execute
 * in order.
 */
public class OQLQuery implements Query {

    private final transient LocalPersistenceManager pm;
    private final transient QueryAdapter adapter;
    private final String query;
    private boolean ignoreCache;

    public OQLQuery(LocalPersistenceManager pm, String query) {
        this.pm = pm;
        this.query = query;
        this.adapter = pm.getAdapterFactory().makeQuery(pm);
        this.ignoreCache = pm.getIgnoreCache();
    }

    private RuntimeException notOql(String what) {
        return pm.bindingSupport().unsupported(what + " for OQL queries");
    }

    public void setClass(Class cls) {
        throw notOql("setClass");
    }

    public void setCandidates(Extent pcs) {
        throw notOql("setCandidates");
    }

    public void setCandidates(Collection pcs) {
        throw notOql("setCandidates");
    }

    public void setFilter(String filter) {
        throw notOql("setFilter");
    }

    public void declareImports(String imports) {
        throw notOql("declareImports");
    }

    public void declareParameters(String parameters) {
        throw notOql("declareParameters");
    }

    public void declareVariables(String variables) {
        throw notOql("declareVariables");
    }

    public void setOrdering(String ordering) {
        throw notOql("setOrdering");
    }

    public void setIgnoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache() {
        return ignoreCache;
    }

    /**
     * The backend checks the query when it runs it.
     */
    public void compile() {
    }

    public Object execute() {
        return executeWithArray(new Object[0]);
    }

    public Object execute(Object p1) {
        return executeWithArray(new Object[] { p1 });
    }

    public Object execute(Object p1, Object p2) {
        return executeWithArray(new Object[] { p1, p2 });
    }

    public Object execute(Object p1, Object p2, Object p3) {
        return executeWithArray(new Object[] { p1, p2, p3 });
    }

    /**
     * OQL parameters have no names.
     */
    public Object executeWithMap(Map parameters) {
        throw notOql("executeWithMap");
    }

    /**
     * Runs the query with the parameters $1, $2, ... set to the given values.
     */
    public Object executeWithArray(Object[] parameters) {
        return adapter.execute(query, parameters);
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    /**
     * Results hold no resources.
     */
    public void close(Object queryResult) {
    }

    public void closeAll() {
    }

    public void setGrouping(String group) {
        throw notOql("setGrouping");
    }

    public void setUnique(boolean unique) {
        throw notOql("setUnique");
    }

    public void setResult(String data) {
        throw notOql("setResult");
    }

    public void setResultClass(Class cls) {
        throw notOql("setResultClass");
    }

    public void setRange(long fromIncl, long toExcl) {
        throw notOql("setRange");
    }

    public void setRange(String fromInclToExcl) {
        throw notOql("setRange");
    }

    /**
     * Extensions are ignored.
     */
    public void addExtension(String key, Object value) {
    }

    /**
     * Extensions are ignored.
     */
    public void setExtensions(Map extensions) {
    }

    public FetchPlan getFetchPlan() {
        throw notOql("getFetchPlan");
    }

    public long deletePersistentAll(Object[] parameters) {
        throw notOql("deletePersistentAll");
    }

    public long deletePersistentAll(Map parameters) {
        throw notOql("deletePersistentAll");
    }

    public long deletePersistentAll() {
        throw notOql("deletePersistentAll");
    }

    public void setUnmodifiable() {
        throw notOql("setUnmodifiable");
    }

    public boolean isUnmodifiable() {
        return false;
    }
}
