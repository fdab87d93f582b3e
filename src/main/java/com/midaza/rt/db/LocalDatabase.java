package com.midaza.rt.db;

import com.midaza.jdo.safety.Backup;
import com.midaza.jdo.safety.ShadowFileFactory;
import com.midaza.rt.util.resource.Resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * The base of the databases of the backends. It knows the adapter factory
 * that made it and the persistence manager factory it belongs to, and it
 * keeps the transactions that were begun on it.
 * <p>
 * The optional services (lock service, database cache, backup, shadow
 * database, reconnect, events) are off by default; a backend overrides what
 * it offers.
 */
public abstract class LocalDatabase implements DatabaseAdapter
{
    private final AdapterFactory adapterFactory;
    private final LocalPersManagerFactory pmf;

    /**
     * The transactions registered with {@link #registerTxn}; held weakly, so
     * a transaction that is no longer used drops out.
     */
    private final WeakHashMap transactions = new WeakHashMap();

    private String reconnectServer;

    protected LocalDatabase(AdapterFactory adapterFactory, LocalPersManagerFactory pmf)
    {
        this.adapterFactory = adapterFactory;
        this.pmf = pmf;
    }

    /**
     * The registered transactions that are active, as a snapshot.
     */
    public Iterator activeTransactions()
    {
        ArrayList result = new ArrayList();
        synchronized(transactions) {
            for(Iterator i = transactions.keySet().iterator(); i.hasNext(); ) {
                LocalTransaction txn = (LocalTransaction)i.next();
                if(txn.isActive()) result.add(txn);
            }
        }
        return result.iterator();
    }

    /**
     * Adds the settings and statistics of the database to the given
     * properties and returns them; the default adds nothing.
     */
    public Properties addInfo(Properties info)
    {
        return info;
    }

    /**
     * Writes a backup of the database. Throws the binding's unsupported
     * exception unless the backend offers backups.
     */
    public void backup(Backup backup)
    {
        throw bindingSupport().unsupported("backup");
    }

    protected final BindingSupport bindingSupport()
    {
        return pmf.bindingSupport();
    }

    /**
     * Makes the lock service of a transaction that is initialized, or
     * returns null if the backend locks without one (the default).
     */
    public LockService createLockService(LocalTransaction txn)
    {
        return null;
    }

    /**
     * Throws the binding's unsupported exception unless the backend has
     * shadow databases.
     */
    public void disableShadowDatabase()
    {
        throw bindingSupport().unsupported("shadow database");
    }

    /**
     * Throws the binding's unsupported exception unless the backend has
     * shadow databases.
     */
    public void enableShadowDatabase(ShadowFileFactory factory, boolean flags)
    {
        throw bindingSupport().unsupported("shadow database");
    }

    public Resource enableConcurrencyEvent(Object evt)
    {
        throw bindingSupport().unsupported("concurrency events");
    }

    public Resource enableOperationEvent(Object evt)
    {
        throw bindingSupport().unsupported("operation events");
    }

    public Resource enableProgressEvent(Object evt)
    {
        throw bindingSupport().unsupported("progress events");
    }

    public final AdapterFactory getAdapterFactory()
    {
        return adapterFactory;
    }

    /**
     * The class manager of a persistence manager.
     * @param genericFactory the class name of the generic object factory, or
     * null to work with the application's classes
     */
    public abstract ClassManager getClassManager(String genericFactory);

    /**
     * When the database was created, in milliseconds since 1970.
     */
    public abstract long getCreationTime();

    /**
     * The cache shared by the persistence managers of the database, or null
     * if there is none (the default).
     */
    public DatabaseCache getDatabaseCache()
    {
        return null;
    }

    public final LocalPersManagerFactory getLocalPersManagerFactory()
    {
        return pmf;
    }

    /**
     * How often a read that was refused a lock is tried; 1 (the default)
     * means no retry.
     */
    public int getLockRetryCount()
    {
        return 1;
    }

    /**
     * The pause between two tries of a read, in milliseconds.
     */
    public int getLockRetryDelay()
    {
        return 0;
    }

    /**
     * The server to reconnect to, or null for the one the database was opened
     * on.
     */
    public String getReconnectServer()
    {
        return reconnectServer;
    }

    public boolean hasShadowDatabaseEnabled()
    {
        return false;
    }

    /**
     * Throws the binding's unsupported exception unless the backend has a
     * server.
     */
    public void reconnect(String server, int port)
    {
        throw bindingSupport().unsupported("reconnect");
    }

    /**
     * Registers a transaction that is initialized; registering it again does
     * nothing.
     */
    public void registerTxn(LocalTransaction txn)
    {
        synchronized(transactions) {
            transactions.put(txn, null);
        }
    }

    public void setReconnectServer(String server)
    {
        reconnectServer = server;
    }

    public void unregisterTxn(LocalTransaction txn)
    {
        synchronized(transactions) {
            transactions.remove(txn);
        }
    }
}
