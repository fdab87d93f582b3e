package com.midaza.tools.shadowdb;

import com.midaza.jdo.safety.ShadowDatabaseException;
import com.midaza.jdo.safety.ShadowFileFactory;
import com.midaza.rt.backend.navajo.storage.NavajoFile;
import com.midaza.rt.backend.navajo.storage.NavajoStorage;

import java.io.IOException;

/**
 * Keeps a shadow copy of an open database of the embedded engine: a copy of
 * its database file and of its log, kept up to date by writing every later
 * write of the engine to the copies too. The shadow files are local files
 * whose name the ShadowFileFactory gives; they can be opened as a database
 * of their own once the database is closed, or recovered like it after a
 * crash.
 * <p>
 * NavajoBackend loads this class by name and calls it by reflection. The
 * caller must keep transactions from running while the shadow database is
 * enabled or disabled.
 */
public class ShadowDatabaseService
{
    /** Bytes copied at a time. */
    private static final int COPY_SIZE = 65536;

    private NavajoStorage storage;

    /** The mirrors the storage writes through while enabled, else null. */
    private MirroredFile dbMirror;
    private MirroredFile logMirror;

    public ShadowDatabaseService()
    {
    }

    /**
     * Copies a file into a new one, up to the length of the source.
     */
    private static void copy(NavajoFile from, NavajoFile to) throws IOException
    {
        long length = from.length();
        byte[] buffer = new byte[COPY_SIZE];
        for (long address = 0; address < length; address += buffer.length)
        {
            if (length - address < buffer.length)
            {
                buffer = new byte[(int)(length - address)];
            }
            from.readAt(buffer, address);
            to.writeAt(buffer, address);
        }
        to.flush();
    }

    /**
     * Stops keeping the shadow copy: the database writes to its own files
     * only, and the shadow files are closed as they are.
     * @throws ShadowDatabaseException if the shadow database is not enabled
     */
    public void disableShadowDatabase()
    {
        if (dbMirror == null)
        {
            throw new ShadowDatabaseException("Shadow database not enabled");
        }
        storage.setFiles(dbMirror.getPrimary(),
            logMirror == null ? storage.getLogFile() : logMirror.getPrimary());
        try
        {
            dbMirror.getShadow().close();
            if (logMirror != null)
            {
                logMirror.getShadow().close();
            }
        }
        catch (IOException e)
        {
            throw new ShadowDatabaseException("Cannot close the shadow files", e);
        }
        finally
        {
            dbMirror = null;
            logMirror = null;
        }
    }

    /**
     * Starts keeping a shadow copy: copies the database file and its log
     * (if it has one) and then mirrors every write to them.
     * @param factory names the shadow database file; the copy of the log is
     * that name followed by ".nlg"
     * @param force whether existing shadow files are replaced; without it
     * they make this fail
     * @throws ShadowDatabaseException if the shadow database is enabled
     * already, or the shadow files exist and force is false, or copying
     * fails
     */
    public void enableShadowDatabase(ShadowFileFactory factory, Boolean force)
    {
        if (dbMirror != null)
        {
            throw new ShadowDatabaseException("Shadow database already enabled");
        }
        NavajoFile dbFile = storage.getDBFile();
        NavajoFile logFile = storage.getLogFile();
        String shadowName = factory.getShadowFileName(dbFile.name());
        NavajoFile dbShadow = null;
        NavajoFile logShadow = null;
        try
        {
            dbShadow = openShadow(shadowName, force.booleanValue());
            copy(dbFile, dbShadow);
            if (logFile != null)
            {
                logShadow = openShadow(NavajoStorage.getDefaultLogName(shadowName),
                    force.booleanValue());
                copy(logFile, logShadow);
            }
        }
        catch (IOException e)
        {
            closeQuietly(dbShadow);
            closeQuietly(logShadow);
            throw new ShadowDatabaseException("Cannot create shadow database " + shadowName, e);
        }
        catch (RuntimeException e)
        {
            closeQuietly(dbShadow);
            closeQuietly(logShadow);
            throw e;
        }
        dbMirror = new MirroredFile(dbFile, dbShadow);
        logMirror = (logFile == null) ? null : new MirroredFile(logFile, logShadow);
        storage.setFiles(dbMirror, logMirror);
    }

    private static void closeQuietly(NavajoFile file)
    {
        if (file == null)
        {
            return;
        }
        try
        {
            file.close();
        }
        catch (IOException e)
        {
            // the failure that made us close is reported
        }
    }

    public Boolean hasShadowDatabaseEnabled()
    {
        return Boolean.valueOf(dbMirror != null);
    }

    /**
     * Called once, with the storage of the open database.
     */
    public void init(NavajoStorage storage)
    {
        this.storage = storage;
    }

    /**
     * Opens a new, empty local shadow file, deleting an old one if force is
     * set.
     */
    private static NavajoFile openShadow(String name, boolean force) throws IOException
    {
        NavajoFile file = NavajoFile.create(null, name, false, null, null);
        if (file.exists())
        {
            if (!force)
            {
                throw new ShadowDatabaseException("Shadow file " + name + " exists");
            }
            if (!file.delete())
            {
                throw new ShadowDatabaseException("Cannot delete shadow file " + name);
            }
        }
        file.open();
        return file;
    }
}
