package com.midaza.rt.db.adapter.navajo;

import com.midaza.jdo.event.ConversionEvent;
import com.midaza.jdo.event.ConversionException;
import com.midaza.jdo.safety.Backup;
import com.midaza.jdo.safety.ShadowFileFactory;
import com.midaza.rt.backend.navajo.NavajoBackend;
import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.NavajoFileDirtyException;
import com.midaza.rt.backend.navajo.NavajoWriteProtectedException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.backend.Record;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.mt.RWMutex;
import com.midaza.rt.util.resource.Resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

/**
 * A database of the embedded engine: one database file, opened through a
 * NavajoBackend and shared by the persistence managers of a factory that use
 * the same URL.
 * <p>
 * The engine allows one writing transaction at a time, so the database holds
 * one readers-writer lock: a transaction holds the write lock from its begin
 * (or first write) to its commit or abort, and reads of the class manager,
 * the extents and the object reader take the read lock.
 * <p>
 * Opening a file that doesn't exist in read-write mode creates a new
 * database; the classes of the objects stored are registered in it as they
 * are first used. A file that was left dirty by a crash is recovered before
 * it is opened.
 */
public final class NavajoDatabase extends LocalDatabase
{
    /**
     * The master record that holds the creation time of the database (a
     * long, in milliseconds since 1970). Master records 0 to 2 belong to the
     * backend's services.
     */
    static final int MASTER_ID_CREATION_TIME = 3;

    private final AdapterFactory factory;
    private final NavajoBackend backend = new NavajoBackend();
    private final RWMutex mutex = new RWMutex();

    /** When the database was created, or 0 if it doesn't tell. */
    private long creationTime;

    public NavajoDatabase(AdapterFactory factory, LocalPersManagerFactory pmf)
    {
        super(factory, pmf);
        this.factory = factory;
    }

    /**
     * Adds the settings and statistics of the backend (blockSize, pageSize,
     * cacheSize, totalBlocks, usedBlocks, ...) and the creationTime, as
     * text.
     */
    public Properties addInfo(Properties info)
    {
        beginRead();
        try
        {
            backend.addInfo(info);
        }
        finally
        {
            endRead();
        }
        if (creationTime != 0)
        {
            info.put("creationTime", new Date(creationTime).toString());
        }
        return info;
    }

    /**
     * Writes an image of the database file to the backup. It is taken under
     * the write lock, so it waits until the transactions of other threads
     * have ended; a database created from the image (backend option
     * initDbFromFile) restores it.
     */
    public void backup(Backup backup)
    {
        beginWrite();
        try
        {
            InputStream image = backend.getInputStream(true);
            try
            {
                backup.write(image);
            }
            finally
            {
                image.close();
            }
        }
        catch (NavajoFatalErrorException e)
        {
            throw fatal(e);
        }
        catch (IOException e)
        {
            throw bindingSupport().runtime("backup failed", e);
        }
        finally
        {
            endWrite();
        }
    }

    public void beginRead()
    {
        mutex.beginRead();
    }

    public void beginWrite()
    {
        mutex.beginWrite();
    }

    /**
     * Closes the database file.
     */
    public void close()
    {
        try
        {
            backend.close();
        }
        catch (NavajoException e)
        {
            throw bindingSupport().runtime("cannot close database", e);
        }
    }

    /**
     * Leaves the backend closed after open failed, keeping the failure.
     */
    private void closeAfterFailure()
    {
        try
        {
            backend.close();
        }
        catch (Exception e)
        {
            // the failure of open is reported
        }
    }

    /**
     * Stops keeping the shadow copy; under the write lock, like
     * {@link #enableShadowDatabase}.
     */
    public void disableShadowDatabase()
    {
        beginWrite();
        try
        {
            backend.disableShadowDatabase();
        }
        finally
        {
            endWrite();
        }
    }

    /**
     * Nothing is delivered: the embedded engine has no concurrency events.
     */
    public Resource enableConcurrencyEvent(Object evt)
    {
        return new NoEvents();
    }

    /**
     * Nothing is delivered: the embedded engine has no operation events.
     */
    public Resource enableOperationEvent(Object evt)
    {
        return new NoEvents();
    }

    /**
     * Nothing is delivered: the embedded engine has no progress events.
     */
    public Resource enableProgressEvent(Object evt)
    {
        return new NoEvents();
    }

    /**
     * Starts keeping a shadow copy of the database file, through the shadow
     * database service of the backend. It is done under the write lock, so
     * that no transaction writes while the copy is made.
     */
    public void enableShadowDatabase(ShadowFileFactory shadowFactory, boolean force)
    {
        beginWrite();
        try
        {
            backend.enableShadowDatabase(shadowFactory, force);
        }
        finally
        {
            endWrite();
        }
    }

    public void endRead()
    {
        mutex.endRead();
    }

    /**
     * Gives back the write lock; it may be called by another thread than the
     * one that took it.
     */
    public void endWrite()
    {
        mutex.endWrite();
    }

    private RuntimeException fatal(NavajoFatalErrorException e)
    {
        return bindingSupport().fatalErrorException(e.getPlainMessage(),
            e.getReason(), e.getProperties());
    }

    public NavajoBackend getBackend()
    {
        return backend;
    }

    /**
     * A new NavajoClassManager on this database, made generic with the given
     * factory unless it is null.
     */
    public ClassManager getClassManager(String genericFactory)
    {
        ClassManager classManager = new NavajoClassManager(this);
        if (genericFactory != null)
        {
            classManager = classManager.makeGeneric(genericFactory);
        }
        return classManager;
    }

    /**
     * When the database was created, in milliseconds since 1970, or 0 for a
     * database that doesn't tell.
     */
    public long getCreationTime()
    {
        return creationTime;
    }

    /**
     * Throws the binding's unsupported exception: an embedded database has no
     * server.
     */
    public String getReconnectServer()
    {
        throw bindingSupport().unsupported("reconnect server");
    }

    /**
     * The readers-writer lock of the database, for tools that read the
     * backend directly.
     */
    public RWMutex getSynchronizationObject()
    {
        return mutex;
    }

    public boolean hasShadowDatabaseEnabled()
    {
        return backend.hasShadowDatabaseEnabled();
    }

    /**
     * Tells the binding that an object stored with an older version of its
     * class was read (schema evolution); a conversion listener may then
     * complete the object from the stored values.
     * @param dbFields the stored values, by full field name
     * @param conversionFailures the exceptions of the fields that could not
     * be converted implicitly, by full field name, or null
     * @return true once the event was delivered; a listener that cannot
     * convert the object throws, and so does this method
     */
    public boolean notifyConv(LocalPersistenceManager pm, PersistenceCapable pc,
        HashMap dbFields, HashMap conversionFailures)
    {
        ConversionEvent evt = new ConversionEvent(pm, pc, dbFields,
            conversionFailures);
        try
        {
            pm.bindingSupport().converted(evt);
        }
        catch (ConversionException e)
        {
            throw pm.bindingSupport().runtime(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Opens the database file; in read-write mode a file that doesn't exist
     * is created, and a file left dirty by a crash is recovered first.
     * @param host "RAM" for a database in memory, if the product has them;
     * any other host (e.g. "LOCAL") opens a local file
     * @param path the path of the file; a relative path is taken relative to
     * the workingDir of the backend properties
     * @param user not used
     * @param pw not used
     * @param port not used
     */
    public void open(String host, String path, int mode, String user, String pw,
        int port)
    {
        String fileName = factory.mapRelativeToAbsolutePath(path);
        Context env = factory.getConfiguration();
        if (env == null)
        {
            env = Context.create();
        }
        boolean readOnly = (mode == LocalPersManagerFactory.OPEN_READ_ONLY);
        try
        {
            try
            {
                openBackend(host, fileName, readOnly, env);
                creationTime = readCreationTime();
            }
            catch (FileNotFoundException e)
            {
                if (readOnly)
                {
                    throw bindingSupport().databaseNotFound(
                        "database " + fileName + " does not exist");
                }
                creationTime = System.currentTimeMillis();
                backend.create(host, fileName, env, null);
                writeCreationTime(creationTime);
            }
        }
        catch (NavajoWriteProtectedException e)
        {
            closeAfterFailure();
            throw bindingSupport().databaseWriteProtected(
                "database " + fileName + " is write protected", e);
        }
        catch (NavajoFatalErrorException e)
        {
            closeAfterFailure();
            throw fatal(e);
        }
        catch (IOException e)
        {
            closeAfterFailure();
            throw bindingSupport().runtime("cannot open database " + fileName, e);
        }
        catch (RuntimeException e)
        {
            closeAfterFailure();
            throw e;
        }
    }

    /**
     * Opens the backend, recovering a dirty database in read-write mode.
     * @throws FileNotFoundException if the database does not exist
     */
    private void openBackend(String host, String fileName, boolean readOnly,
        Context env)
        throws IOException
    {
        try
        {
            backend.open(host, fileName, readOnly, env);
        }
        catch (NavajoFileDirtyException e)
        {
            if (readOnly)
            {
                throw e;
            }
            // undo what the crashed transactions left, then open as usual
            backend.recover(host, fileName, env);
            backend.close();
            backend.open(host, fileName, false, env);
        }
    }

    /**
     * Reads the creation time of the database, 0 if it has none.
     */
    private long readCreationTime()
        throws IOException
    {
        Record record = backend.getRecordManager().getMasterRecord(0L,
            MASTER_ID_CREATION_TIME, false);
        if (record == null)
        {
            return 0L;
        }
        DataInputStream in = record.getDataInput(0L);
        try
        {
            return in.readLong();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Throws the binding's unsupported exception: an embedded database has no
     * server.
     */
    public void reconnect(String server, int port)
    {
        throw bindingSupport().unsupported("reconnect");
    }

    /**
     * Throws the binding's unsupported exception: an embedded database has no
     * server.
     */
    public void setReconnectServer(String server)
    {
        throw bindingSupport().unsupported("reconnect server");
    }

    /**
     * Writes the creation time into a new database, in a transaction of its
     * own.
     */
    private void writeCreationTime(long time)
        throws IOException
    {
        long xid = backend.transactionBegin();
        boolean written = false;
        try
        {
            Record record = backend.getRecordManager().createMasterRecord(xid,
                MASTER_ID_CREATION_TIME);
            DataOutputStream out = record.getDataOutput(xid, 0);
            out.writeLong(time);
            out.close();
            written = true;
        }
        finally
        {
            // a failed commit rolls back by itself
            if (!written)
            {
                try
                {
                    backend.transactionRollback(xid);
                }
                catch (IOException e)
                {
                    // the original failure is reported
                }
            }
        }
        backend.transactionCommit(xid);
    }

    /**
     * The resource of an event that is never delivered; freeing it does
     * nothing.
     */
    private static final class NoEvents implements Resource
    {
        public void free()
        {
        }
    }
}
