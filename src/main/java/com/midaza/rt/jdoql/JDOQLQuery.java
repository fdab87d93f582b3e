package com.midaza.rt.jdoql;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A JDOQL query (javax.jdo.Query), run by the runtime itself over the candidates: the objects of
 * an extent, or a collection given with setCandidates.
 * <p>
 * compile() parses the imports, the parameter and variable declarations, the filter and the
 * ordering (see Parser for the grammar), and checks the names in them; errors are
 * JDOUserExceptions of the binding (runtimeParse for syntax errors, queryException otherwise).
 * The result of compiling is kept until a setting changes. execute parses as compile does, checks
 * the parameter values against the declarations, then evaluates the filter for each candidate
 * (see Node), sorts the objects that pass by the ordering and returns them as an unmodifiable
 * collection, which close(result) closes.
 * <p>
 * The candidates of an extent are its objects, minus those deleted in the current transaction;
 * when ignoreCache is false, the objects made persistent in the current transaction that belong
 * to the extent are candidates too. The values of the candidates are those of the instances in
 * the persistence manager, so the changes of the transaction are seen. Of a candidate
 * collection, the elements that are instances of the candidate class and not deleted are the
 * candidates.
 * <p>
 * The JDO 2 methods are not supported and throw the binding's unsupported exception.
 */
public class JDOQLQuery implements Query {

    private static final long serialVersionUID = 1L;

    private transient LocalPersistenceManager pm;
    private Class candidateClass;
    private transient Extent candidateExtent;
    private transient Collection candidateCollection;
    private String filter;
    private String imports;
    private String parameters;
    private String variables;
    private String ordering;
    private boolean ignoreCache;
    /** The settings compiled; null until compiled, and after a setting changed. */
    private transient Compiled compiled;
    /** The results not closed yet. */
    private transient ArrayList results;

    /**
     * What compile() makes of the settings.
     */
    private static final class Compiled {
        final Class candidateClass;
        final Parser.Declarations parameters;
        final Parser.Declarations variables;
        final Node filter;
        final Parser.Ordering ordering;

        Compiled(Class candidateClass, Parser.Declarations parameters,
                 Parser.Declarations variables, Node filter, Parser.Ordering ordering) {
            this.candidateClass = candidateClass;
            this.parameters = parameters;
            this.variables = variables;
            this.filter = filter;
            this.ordering = ordering;
        }
    }

    public JDOQLQuery(LocalPersistenceManager pm) {
        this.pm = pm;
    }

    /**
     * A query of pm with the settings of other, except its candidates.
     */
    public JDOQLQuery(LocalPersistenceManager pm, JDOQLQuery other) {
        this.pm = pm;
        this.candidateClass = other.candidateClass;
        this.filter = other.filter;
        this.imports = other.imports;
        this.parameters = other.parameters;
        this.variables = other.variables;
        this.ordering = other.ordering;
        this.ignoreCache = other.ignoreCache;
    }

    private BindingSupport binding() {
        return pm != null ? pm.bindingSupport() : BindingSupport.getBindingSupport();
    }

    // ------------------------------------------------------------------ settings

    public void setClass(Class cls) {
        candidateClass = cls;
        compiled = null;
    }

    public void setCandidates(Extent pcs) {
        candidateExtent = pcs;
        candidateCollection = null;
        compiled = null;
    }

    public void setCandidates(Collection pcs) {
        candidateCollection = pcs;
        candidateExtent = null;
        compiled = null;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        compiled = null;
    }

    public void declareImports(String imports) {
        this.imports = imports;
        compiled = null;
    }

    public void declareParameters(String parameters) {
        this.parameters = parameters;
        compiled = null;
    }

    public void declareVariables(String variables) {
        this.variables = variables;
        compiled = null;
    }

    public void setOrdering(String ordering) {
        this.ordering = ordering;
        compiled = null;
    }

    public void setIgnoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache() {
        return ignoreCache;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    // ------------------------------------------------------------------ compiling

    public void compile() {
        compiled();
    }

    private Compiled compiled() {
        if (compiled == null)
            compiled = compileNow();
        return compiled;
    }

    private Compiled compileNow() {
        Errors errors = new Errors(binding());
        Class cls = candidateClass;
        if (cls == null && candidateExtent != null)
            cls = candidateExtent.getCandidateClass();
        if (cls == null)
            throw errors.query("The candidate class of the query is not set");
        TypeResolver resolver = new TypeResolver(cls, pm);
        resolver.declareImports(imports, errors.forText(imports, "imports"));
        Parser.Declarations params =
            Parser.parseParameters(parameters, resolver, errors.forText(parameters, "parameters"));
        Parser.Declarations vars =
            Parser.parseVariables(variables, resolver, errors.forText(variables, "variables"));
        for (int i = 0; i < vars.size(); i++) {
            if (params.indexOf(vars.names[i]) >= 0)
                throw errors.forText(variables, "variables")
                    .semantic(vars.names[i] + " is declared as parameter and as variable");
        }
        Parser parser = new Parser(cls, resolver, params, vars);
        Node filterNode = parser.parseFilter(filter, errors.forText(filter, "filter"));
        Parser.Ordering orderingNodes =
            parser.parseOrdering(ordering, errors.forText(ordering, "ordering"));
        return new Compiled(cls, params, vars, filterNode, orderingNodes);
    }

    // ------------------------------------------------------------------ executing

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
     * Executes with the parameters given by name; the keys of the map must be the declared
     * parameters.
     */
    public Object executeWithMap(Map parameters) {
        Compiled c = compiled();
        Object[] values = new Object[c.parameters.size()];
        if (parameters != null && parameters.size() != values.length)
            throw new Errors(binding()).query(parameters.size() + " parameter values given, "
                                              + values.length + " parameters declared");
        for (int i = 0; i < values.length; i++) {
            String name = c.parameters.names[i];
            if (parameters == null || !parameters.containsKey(name))
                throw new Errors(binding()).query("No value given for parameter " + name);
            values[i] = parameters.get(name);
        }
        return run(c, values);
    }

    /**
     * Executes with the parameters in the order of their declaration.
     */
    public Object executeWithArray(Object[] parameters) {
        Compiled c = compiled();
        Object[] values = parameters == null ? new Object[0] : (Object[]) parameters.clone();
        if (values.length != c.parameters.size())
            throw new Errors(binding()).query(values.length + " parameter values given, "
                                              + c.parameters.size() + " parameters declared");
        return run(c, values);
    }

    private Object run(Compiled c, Object[] values) {
        Errors errors = new Errors(binding());
        checkParameters(c.parameters, values, errors);
        if (pm == null)
            throw errors.query("The query has no persistence manager");
        if (pm.isClosed())
            throw binding().pmIsClosed();
        List candidates = candidates(c);
        Env env = new Env(errors, values, c.variables.size());
        ArrayList passed = new ArrayList();
        for (int i = 0; i < candidates.size(); i++) {
            Object candidate = candidates.get(i);
            env.setCandidate(candidate);
            try {
                if (c.filter == null || c.filter.test(env, Node.TRUE))
                    passed.add(candidate);
            }
            catch (Unsatisfied u) {
                // navigation through null: the filter is false for this candidate
            }
        }
        if (c.ordering != null)
            sort(passed, c.ordering, env);
        QueryResult result = new QueryResult(passed);
        if (results == null)
            results = new ArrayList();
        results.add(result);
        return result;
    }

    /**
     * Each value must fit the declared type; a primitive parameter takes a wrapper that converts
     * to it (any number or character for a numeric type), and no null.
     */
    private static void checkParameters(Parser.Declarations params, Object[] values, Errors errors) {
        for (int i = 0; i < values.length; i++) {
            Class type = params.types[i];
            Object v = values[i];
            boolean ok;
            if (type.isPrimitive()) {
                if (type == Boolean.TYPE || type == Character.TYPE)
                    ok = Values.wrapper(type).isInstance(v);
                else
                    ok = Values.isNumeric(v);
            }
            else {
                ok = v == null || type.isInstance(v);
            }
            if (!ok)
                throw errors.query("Parameter " + params.names[i] + " of type " + type.getName()
                                   + " cannot take the value "
                                   + (v == null ? "null" : v.getClass().getName() + " " + v));
        }
    }

    /**
     * The candidates of the query, in the order of the extent or collection.
     */
    private List candidates(Compiled c) {
        ArrayList list = new ArrayList();
        if (candidateCollection != null) {
            for (Iterator it = candidateCollection.iterator(); it.hasNext();) {
                Object o = it.next();
                if (c.candidateClass.isInstance(o) && !JDOHelper.isDeleted(o))
                    list.add(o);
            }
            return list;
        }
        Extent extent = candidateExtent != null ? candidateExtent
            : pm.getExtent(c.candidateClass, true);
        IdentityHashMap seen = new IdentityHashMap();
        Iterator it = extent.iterator();
        try {
            while (it.hasNext()) {
                Object o = it.next();
                if (c.candidateClass.isInstance(o) && !seen.containsKey(o) && !JDOHelper.isDeleted(o)) {
                    seen.put(o, o);
                    list.add(o);
                }
            }
        }
        finally {
            extent.close(it);
        }
        if (!ignoreCache) {
            LocalTransaction txn = pm.getTransaction();
            if (txn != null && txn.isActive()) {
                Class extentClass = extent.getCandidateClass();
                boolean subclasses = extent.hasSubclasses();
                for (Iterator ins = txn.getInsertedObjects(); ins.hasNext();) {
                    Object o = ins.next();
                    boolean inExtent = subclasses ? extentClass.isInstance(o)
                        : o.getClass() == extentClass;
                    if (inExtent && c.candidateClass.isInstance(o) && !seen.containsKey(o)) {
                        seen.put(o, o);
                        list.add(o);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Sorts by the ordering; equal objects keep their order.
     */
    private static void sort(List objects, final Parser.Ordering ordering, final Env env) {
        final int n = ordering.keys.length;
        Object[][] rows = new Object[objects.size()][];
        for (int i = 0; i < rows.length; i++) {
            Object[] row = new Object[n + 1];
            row[0] = objects.get(i);
            env.setCandidate(row[0]);
            for (int k = 0; k < n; k++)
                row[k + 1] = ordering.keys[k].evalOrNull(env);
            rows[i] = row;
        }
        Arrays.sort(rows, new Comparator() {
            public int compare(Object a, Object b) {
                Object[] x = (Object[]) a, y = (Object[]) b;
                for (int k = 0; k < n; k++) {
                    int c = Values.order(x[k + 1], y[k + 1], env.errors);
                    if (c != 0)
                        return ordering.ascending[k] ? c : -c;
                }
                return 0;
            }
        });
        objects.clear();
        for (int i = 0; i < rows.length; i++)
            objects.add(rows[i][0]);
    }

    // ------------------------------------------------------------------ results

    public void close(Object queryResult) {
        if (results != null && results.remove(queryResult))
            ((QueryResult) queryResult).close();
    }

    public void closeAll() {
        if (results == null)
            return;
        for (int i = 0; i < results.size(); i++)
            ((QueryResult) results.get(i)).close();
        results.clear();
    }

    // ------------------------------------------------------------------ JDO 2

    public void setGrouping(String group) {
        throw binding().unsupported("setGrouping");
    }

    public void setUnique(boolean unique) {
        throw binding().unsupported("setUnique");
    }

    public void setResult(String data) {
        throw binding().unsupported("setResult");
    }

    public void setResultClass(Class cls) {
        throw binding().unsupported("setResultClass");
    }

    public void setRange(long fromIncl, long toExcl) {
        throw binding().unsupported("setRange");
    }

    public void setRange(String fromInclToExcl) {
        throw binding().unsupported("setRange");
    }

    public void addExtension(String key, Object value) {
        throw binding().unsupported("addExtension");
    }

    public void setExtensions(Map extensions) {
        throw binding().unsupported("setExtensions");
    }

    public FetchPlan getFetchPlan() {
        throw binding().unsupported("getFetchPlan");
    }

    public long deletePersistentAll(Object[] parameters) {
        throw binding().unsupported("deletePersistentAll");
    }

    public long deletePersistentAll(Map parameters) {
        throw binding().unsupported("deletePersistentAll");
    }

    public long deletePersistentAll() {
        throw binding().unsupported("deletePersistentAll");
    }

    public void setUnmodifiable() {
        throw binding().unsupported("setUnmodifiable");
    }

    public boolean isUnmodifiable() {
        throw binding().unsupported("isUnmodifiable");
    }
}
