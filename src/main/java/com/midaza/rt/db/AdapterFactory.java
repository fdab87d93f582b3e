package com.midaza.rt.db;

import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import javax.jdo.PersistenceManagerFactory;

/**
 * Makes the backend objects of a factory: its databases, persistence managers,
 * transactions, extents, blobs and queries. Each backend has a subclass named
 * com.midaza.rt.db.adapter.&lt;backend&gt;.AdapterFactory, with a private
 * constructor and a static <code>newInstance()</code>; {@link #make} picks
 * it by the protocol of the database URL.
 */
public abstract class AdapterFactory
{
    private static final String NAVAJO = "navajo";
    private static final String POET = "poet";

    protected AdapterFactory()
    {
    }

    /**
     * Returns the adapter factory of the backend that serves the protocol,
     * checked against the factory's configuration:
     * <ul>
     * <li>"j2": the pure Java backend (navajo);</li>
     * <li>"e7" and "t7": the native backend (poet);</li>
     * <li>the generic protocol, which is the product name in lower case (the
     * first word of the vendor name in {@link LocalPersManagerFactory#getProperties()}):
     * the native backend if it is installed, else the pure Java one.</li>
     * </ul>
     * @throws RuntimeException the binding's runtime exception, with a
     * message starting "no module for protocol" if no installed backend
     * serves the protocol, or "Neither &lt;product&gt; e7/t7 nor &lt;product&gt;
     * j2" if no backend at all is installed for the generic protocol
     */
    public static AdapterFactory make(String protocol, LocalPersManagerFactory pmf)
    {
        AdapterFactory factory = null;
        if(protocol.equals("j2")) {
            factory = load(NAVAJO, pmf);
        }
        else if(protocol.equals("e7") || protocol.equals("t7")) {
            factory = load(POET, pmf);
        }
        else if(protocol.equalsIgnoreCase(getProductName(pmf))) {
            factory = load(POET, pmf);
            if(factory == null) factory = load(NAVAJO, pmf);
            if(factory == null) {
                String name = getProductName(pmf);
                throw pmf.bindingSupport().runtime("Neither " + name + " e7/t7 nor " + name
                                                   + " j2 is installed (protocol " + protocol + ").");
            }
        }
        if(factory == null) {
            throw pmf.bindingSupport().runtime("no module for protocol " + protocol);
        }
        factory.check(pmf);
        return factory;
    }

    /**
     * The product name: the first word of the vendor name the factory reports.
     */
    private static String getProductName(LocalPersManagerFactory pmf)
    {
        String vendor = pmf.getProperties().getProperty("VendorName", "");
        StringTokenizer st = new StringTokenizer(vendor);
        return st.hasMoreTokens() ? st.nextToken() : vendor;
    }

    /**
     * Creates the adapter factory of the backend through its static
     * newInstance(), or returns null if the backend is not installed.
     */
    private static AdapterFactory load(String backend, LocalPersManagerFactory pmf)
    {
        String className = "com.midaza.rt.db.adapter." + backend + ".AdapterFactory";
        try {
            Class cls = Class.forName(className);
            return (AdapterFactory)cls.getMethod("newInstance").invoke(null);
        }
        catch(ClassNotFoundException x) {
            return null;
        }
        catch(LinkageError x) {
            // e.g. the native library of the backend is missing
            return null;
        }
        catch(InvocationTargetException x) {
            if(x.getCause() instanceof LinkageError) return null;
            if(x.getCause() instanceof RuntimeException) throw (RuntimeException)x.getCause();
            throw pmf.bindingSupport().internal("Cannot create " + className, x);
        }
        catch(ReflectiveOperationException x) {
            throw pmf.bindingSupport().internal("Cannot create " + className, x);
        }
    }

    /**
     * Checks the factory's configuration for this backend and takes over what
     * the backend needs of it. Does nothing by default.
     */
    protected void check(LocalPersManagerFactory factory)
    {
    }

    public abstract BlobAdapter makeBlob(PersistenceManagerAdapter pm, short pageSize);

    public abstract DatabaseAdapter makeDatabase(LocalPersManagerFactory pmf);

    /**
     * Backends without a database monitor throw the binding's unsupported
     * exception.
     */
    public DatabaseMonitorAdapter makeDatabaseMonitor(LocalPersManagerFactory pmf)
    {
        throw pmf.bindingSupport().unsupported("database monitor");
    }

    /**
     * @param extentName the name of the candidate class
     * @param subclasses whether the extent includes the subclasses
     */
    public abstract ExtentAdapter makeExtent(PersistenceManagerAdapter pm, String extentName,
                                             boolean subclasses);

    public abstract PersistenceManagerAdapter makePersistenceManager(PersistenceManagerFactory pmf,
                                                                     DatabaseAdapter database);

    public abstract QueryAdapter makeQuery(PersistenceManagerAdapter pm);

    /**
     * Backends without a server throw the binding's unsupported exception.
     */
    public ServerAdministrationAdapter makeServerAdministration(LocalPersManagerFactory pmf)
    {
        throw pmf.bindingSupport().unsupported("server administration");
    }

    public abstract TransactionAdapter makeTransaction(DatabaseAdapter db, PersistenceManagerAdapter pm);
}
