package com.midaza.rt.backend.navajo;

import com.midaza.jdo.safety.ShadowDatabaseException;
import com.midaza.jdo.safety.ShadowFileFactory;
import com.midaza.rt.backend.navajo.backend.BufferService;
import com.midaza.rt.backend.navajo.backend.NameService;
import com.midaza.rt.backend.navajo.backend.RecordManager;
import com.midaza.rt.backend.navajo.fsp.FreeSpaceService;
import com.midaza.rt.backend.navajo.index.TreeIndexService;
import com.midaza.rt.backend.navajo.storage.NavajoFile;
import com.midaza.rt.backend.navajo.storage.NavajoStorage;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Backend implementation of Navajo.
 */
public final class NavajoBackend
{
  //**************************************************************************
  // static variables **                                                     *
  //**************************************************************************


  /**
   * The name of the parameter used to specify the index cache size in
   * <code>create</code>.
   */
  static final String KEY_INDEX_CACHE_SIZE     = "indexCacheSize";

  /**
   * The default value for the index cache size used in <code>create</code>.
   */
  static final int    DEFAULT_INDEX_CACHE_SIZE = 100;

  /**
   * The minimum value for the index cache size used in <code>create</code>.
   */
  static final int    MINIMUM_INDEX_CACHE_SIZE = 2;

  /**
   * The name of the parameter used to specify the block size in
   * <code>create</code>.
   */
  static final String KEY_BLOCK_SIZE           = "blockSize";

  /**
   * The default value for the block size used in <code>create</code>.
   */
  static final int    DEFAULT_BLOCK_SIZE = 128;

  /**
   * The minimum value for the native block size.
   */
  public static final int MINIMUM_BLOCK_SIZE = 64;

  /**
   * The name of the parameter used to specify the free space manager in
   * <code>create</code>.
   */
  static final String KEY_FREE_SPACE_MANAGER   = "freeSpaceManager";

  /**
   * The shadow database service class, loaded on demand.
   */
  private static final String SHADOW_DB_SERVICE_CLASS =  "com.midaza.tools.shadowdb.ShadowDatabaseService";

  /**
   * The shadow factory class.
   */
  private static final String SHADOW_FACTORY_CLASS = "com.midaza.jdo.safety.ShadowFileFactory";

  //**************************************************************************
  // instance variables **                                                   *
  //**************************************************************************

  /**
   * The free space service provided by this backend.
   */
  private FreeSpaceService freeSpaceService = null;

  /**
   * The file used internally by this backend.
   */
  private NavajoFile file = null;

  /**
   * The navajo storage for this backend.
   */
  private NavajoStorage storage = null;

  /**
   * The tree index service for this backend.
   */
  private TreeIndexService treeIndexService = null;

  /**
   * The buffer service provided by this backend.
   */
  private BufferService bufferService = null;

  /**
   * The name service provided by this backend.
   */
  private NameService nameService = null;

  /**
   * The record manager provided by this backend.
   */
  private RecordManager recordMgr = null;

  /**
   * The last exception that occured (for diagnostic purposes).
   */
  private Throwable lastExc;

  /**
   * Next backend unique transaction id.
   */
  static long backendUniqueXid = 1;

  /**
   * The shadow database service
   */
  private Object shadowDBService = null;

  /**
   * For invoking enableShadowDatabase method
   */
  private Method enableShadowDBMethod = null;

  /**
   * For invoking disableShadowDatabase method
   */
  private Method disableShadowDBMethod = null;

  /**
   * For invoking hasShadowDatabaseEnabled method
   */
  private Method hasShadowDBEnabledMethod = null;



  //**************************************************************************
  // public static methods **                                                *
  //**************************************************************************

  /**
   * Add performance information to the properties specified.
   * @param props The properties to update.
   * @return    the properties passed in with the performance information added.
   */
  public Properties addInfo (Properties props)
  {
    // Requires an open backend: after close the service fields are null and every call here fails
    // with a NullPointerException.
    props.put("blockSize", Integer.toString (recordMgr.getBlockSize ()));
    props.put("pageSize", Integer.toString (recordMgr.getStorage ()
        .getPageSize ()));
    props.put("cacheSize", Integer.toString (recordMgr.getStorage ()
        .getCacheSize ()));
    props.put(KEY_INDEX_CACHE_SIZE, Integer
        .toString (treeIndexService.getIndexCacheSize ()));
    props.put("swapOutPages", Integer.toString (recordMgr.getStorage ()
        .getSwapOutPages ()));
    props.put("dirtyPageSwapOutPenalty", Integer
        .toString (recordMgr.getStorage ().getDirtyPageSwapOutPenalty ()));
    props.put("logPageSize", Integer.toString (recordMgr.getStorage ()
        .getLogPageSize ()));
    props.put("logCacheSize", Integer.toString (recordMgr.getStorage ()
        .getLogCacheSize ()));
    props.put("logFileName", recordMgr.getStorage ().getLogFileName ());
    props.put("transactionMode", Integer.toString (recordMgr.getStorage ()
        .getTransactionMode ()));
    props.put("freeSpaceManager", freeSpaceService.getFreeSpaceManagerName ());
    props.put("fileVersion", Integer.toString (10));
    props.put("storageVersion", Integer
        .toString (recordMgr.getStorage ().getVersion ()));
    props.put("totalBlocks", Integer.toString (recordMgr.getNumberOfBlocks ()));
    // Used blocks are derived as total minus free, e.g. 1000 total and 250 free gives 750.
    props.put("usedBlocks", Integer.toString (recordMgr.getNumberOfBlocks ()
        - recordMgr.getNumberOfFreeBlocks ()));
    return props;
  }

  /**
   * Checks a parameter and throws a NavajoException if it is not OK.
   * @param test      true if things are OK.
   * @param message   the message for the exception.
   * @throws NavajoException if <code>test</code> is false.
   */
  public static final void checkParameterValue (boolean test, String message)
    throws NavajoException
  {
    if (test) return;
    // The message gets a fixed prefix, e.g. "blockSize" becomes "Invalid Parameter:  blockSize".
    throw new NavajoException(new StringBuffer ("Invalid Parameter:  ")
        .append (message).toString ());
  }

  /**
   * Closes the backend.
   * @throws NavajoException if the services cannot be closed.
   */
  public void close () throws NavajoException
  {
    // A null storage marks the closed state, so a second close does nothing.
    if (storage == null) return;           // If already closed.
    storage.close ();
    // Close the file wether there was a problem or not.
    try
    {
      // A failure closing the file is only recorded in lastExc, so the buffer and free space
      // services below are still closed.
      file.close ();
    } catch (IOException ex)
    {
      lastExc = ex;
    }
    if (bufferService != null) bufferService.close ();
    if (freeSpaceService != null) freeSpaceService.close ();
    // Clearing every reference returns the backend to the closed state, so open, create or recover
    // may be called again.
    freeSpaceService = null;
    storage = null;
    file = null;
    treeIndexService = null;
    bufferService = null;
    nameService = null;
    recordMgr = null;
  }

  /**
   * Compares two version strings.
   * @param s1  the first version to compare.
   * @param s2  the second version to compare.
   * @return    -1, 0, or 1 depending on if s1 is older, same, or newer than s2.
   * @throws NavajoException if the version strings are invalid.
   */
  public static final int compareVersionStrings (String s1, String s2)
    throws NavajoException
  {
    // Strings equal apart from case return 0 without being parsed. A null s1 fails here with a
    // NullPointerException, outside the try below.
    if (s1.equalsIgnoreCase (s2)) return 0;
    String dot = ".";
    // The trailing dot lets the last component be found by indexOf like the others, e.g. "2.1"
    // becomes "2.1.".
    String v1 = new StringBuffer (String.valueOf (s1)).append (dot).toString ();
    String v2 = new StringBuffer (String.valueOf (s2)).append (dot).toString ();
    int offset1 = 0;
    int offset2 = 0;
    int next1 = v1.indexOf (dot);
    int next2 = v2.indexOf (dot);

    try
    {
      // Only the first four components are compared, so "1.2.3.4.5" and "1.2.3.4.9" are equal. If
      // a string runs out of components while all earlier ones match, e.g. "1.2" against "1.2.0",
      // substring fails and a NavajoException results.
      for (int i = 0; i < 4; i++)
      {
        // Convert the digits and compare them
        int dig1 = Integer.parseInt (v1.substring (offset1, next1));
        int dig2 = Integer.parseInt (v2.substring (offset2, next2));
        if (dig1 < dig2) return -1;
        else if (dig1 > dig2) return 1;
        // If equal read next
        offset1 = next1 + 1;
        offset2 = next2 + 1;
        next1 = v1.indexOf (dot, offset1);
        next2 = v2.indexOf (dot, offset2);
      }
      return 0;
    } catch (RuntimeException ex)
    {
      // Any parse or substring failure, including a non-numeric component, is reported as a
      // NavajoException.
      throw new NavajoException(new StringBuffer ("Can not compare versions ")
          .append (s1).append (" and ").append (s2).toString ());
    }
  }

  /**
   * Creates a new database file and initializes the services.
   * @param fileDir the name of the enclosing directory (can be null).
   * @param fileName the name of the file to open.
   * @param env the environment for resolving naming overrides.
   * @param config the properties for configuring storage (may be null).
   * @throws NavajoException if the file already exists, or the configuration
   *         can not be retrieved from <code>env</code>.
   * @throws NavajoFatalErrorException if anything else goes wrong.
   */
  public void create (String fileDir, String fileName, Context env,
      Properties config) throws NavajoException, NavajoFatalErrorException
  {
    // Check that backend is closed.
    if (storage != null) throw new NavajoException("backend already open");

    // Check that file does not exist
    NavajoFile f = NavajoFile.create (fileDir, fileName, false, config, env);
    // An existing file is refused before anything is opened or assigned, so create never
    // overwrites a database.
    if (f.exists ())
    {
      throw new NavajoException(new StringBuffer (
          "file already exists: ").append (fileName)
          .toString ());
    }

    // Need a try catch to restore back to a valid state if there is a
    // failure
    try
    {
      // Open all the storage tiers.
      file = f;
      file.open ();
      // The mere presence of "initDbFromFile", whatever its value, switches to restore mode. In
      // that mode the services are opened rather than created.
      boolean restore = (config != null)
          && (config.getProperty ("initDbFromFile") != null);

      // Initialize the storage and services
      storage = new NavajoStorage(fileDir, file, env, config, !restore,
          restore);
      // NavajoException and NavajoFatalErrorException both extend IOException, so the catch below
      // also covers failures in storage construction and in openServices.
      openServices (!restore, env);
    } catch (IOException ex)
    {
      // If there is a problem while creating the file, restore the backend to
      // a closed state instead of leaving it half created.
      if (file != null)
      {
        // Explicitly close, then try to remove the files.
        try
        {
          file.close ();
          if (storage != null)
          {
            // The log name is read before deleting anything. If storage recorded none, the default
            // name derived from fileName is used.
            String logFileName = storage.getLogFileName ();
            if (logFileName == null)
            {
              logFileName = NavajoStorage.getDefaultLogName (fileName);
            }
            // Files are deleted only when storage was constructed. If the NavajoStorage
            // constructor failed, the file is just closed.
            file.delete ();
            NavajoFile.create (fileDir, logFileName, true, config, env).delete ();
          }
        } catch (IOException ex2)
        {
          storage = null;
        }
      }
      storage = null;
      file = null;
      // An existing NavajoException, or a subclass, passes through unchanged. Any other
      // IOException is wrapped.
      throw NavajoException.from (ex);
    }
  }

  /**
   * Disables the shadow database
   */
  public void disableShadowDatabase ()
  {
    // ShadowDatabaseException is unchecked, as these methods throw it without declaring it.
    if (shadowDBService == null)
    {
      throw new ShadowDatabaseException("Shadow database not enabled");
    }
    try
    {
      // A null argument array invokes the no-argument method.
      disableShadowDBMethod.invoke (shadowDBService, null);
    } catch (InvocationTargetException ex)
    {
      // handleTargetException always throws.
      handleTargetException (ex);
    } catch (IllegalAccessException ex)
    {
      throw new ShadowDatabaseException("Disable failed", ex);
    }
  }

  /**
   * Enable the shadow database, loading the shadow database service first
   * if needed.
   *
   * @param shadowFileFactory the factory for the shadow files.
   * @param force passed on to the shadow database service.
   */
  public void enableShadowDatabase (ShadowFileFactory shadowFileFactory, boolean force)
  {
    // The service is loaded at most once under the lock. The field is set only after init
    // succeeds, so a failed load leaves it null and the next call tries again.
    if (shadowDBService == null)
    {
      synchronized (this)
      {
        if (shadowDBService == null)
        {
          loadShadowDatabaseService ();
        }
      }
    }
    // The method was looked up with Boolean, not boolean, so the wrapper object is passed.
    Object[] params = new Object[]
        { shadowFileFactory, new Boolean(force)};
    try
    {
      enableShadowDBMethod.invoke (shadowDBService, params);
    } catch (InvocationTargetException ex)
    {
      handleTargetException (ex);
    } catch (IllegalAccessException ex)
    {
      throw new ShadowDatabaseException("Enable failed", ex);
    }
  }

  /**
   * This method ensures that all of the services have flushed their modified
   * records.  The record manager is explicitly flushed last to ensure the
   * modified blocks in the other services (ie buffer and tree index services)
   * are cached locally by the record manager.
   * @param xid - transaction id
   * @throws NavajoFatalErrorException if a system error occurs.
   * @throws NavajoException if a database operation error occurs.
   */
  public void flushServices (long xid) throws NavajoException, NavajoFatalErrorException
  {
    // Tell all services to flush their data.  For consistent results
    // this MUST be done from top to bottom.
    bufferService.flush (xid);
    treeIndexService.execute (xid);
    treeIndexService.flush (xid);
    freeSpaceService.flush (xid);
    recordMgr.flush (xid);
  }

  /**
   * Returns the buffer service provided by this backend.
   * @return     the buffer service provided by this backend.
   */
  public BufferService getBufferService ()
  {
    return bufferService;
  }

  /**
   * Returns the length of the underlying file.
   * @return   the length.
   * @throws NavajoException if the file length cannot be retrieved.
   */
  public long getFileLength () throws NavajoException
  {
    try
    {
      return file.length ();
    } catch (IOException ex)
    {
      throw new NavajoException("Cannot read database file", ex);
    }
  }

  /**
   * Returns the free space service provided by this backend.
   * @return     the free space service provided by this backend.
   */
  public FreeSpaceService getFreeSpaceService ()
  {
    return freeSpaceService;
  }

  /**
   * Returns the input stream associated with this database.
   * @param suspend true if processing should be suspended.
   * @throws NavajoException if the database is not open.
   */
  public InputStream getInputStream (boolean suspend) throws NavajoException
  {
    if (storage == null) throw new NavajoException("cannot suspend database operations");
    return storage.getInputStream (suspend);
  }

  /**
   * Returns the last exeption that occurred.
   * @return   the last exception.
   */
  public Throwable getLastException ()
  {
    return lastExc;
  }

  /**
   * Returns the name service provided by this backend.
   * @return     the name service provided by this backend.
   */
  public NameService getNameService ()
  {
    return nameService;
  }

  /**
   * Return the record manager provided by this backend.
   * @return the record manager provided by this backend.
   */
  public RecordManager getRecordManager ()
  {
    return recordMgr;
  }

  /**
   * Returns the tree index service provided by this backend.
   * @return     the tree index service provided by this backend.
   */
  public TreeIndexService getTreeIndexService ()
  {
    return treeIndexService;
  }

  /**
   * Handle a double error due to a failure on another operation
   * @param msg  the message to return,
   * @param error2ndError thrown on 2nd operation (can be null).
   * @param errorOriginal thrown on original operation (can be null).
   * @throws NavajoFatalErrorException - characterizing the errors.
   */
  private void handleDoubleError (String msg, Throwable error2ndError,
      Throwable errorOriginal) throws NavajoFatalErrorException
  {
    NavajoFatalErrorException ex;
    // Only an Exception can become the reason. An Error original appears only as the firstError
    // property text.
    if (errorOriginal instanceof Exception)
    {
      ex = new NavajoFatalErrorException(msg, (Exception)errorOriginal);
    } else
    {
      ex = new NavajoFatalErrorException(msg);
    }
    if (error2ndError != null)
    {
      ex.setProperty("secondError", error2ndError.toString ());
    }
    if (errorOriginal != null)
    {
      ex.setProperty("firstError", errorOriginal.toString ());
    }
    try
    {
      // A failure here is recorded as a property, so the fatal exception below is still thrown.
      // This method never returns normally.
      storage.setWriteProtected (false);
    } catch (Throwable exc)
    {
      ex.setProperty ("unableToWriteProtectDatabaseError", exc.toString ());
    }
    throw ex;
  }

  /**
   * Rethrows the cause of a reflective call as a ShadowDatabaseException.
   */
  private static void handleTargetException (InvocationTargetException ex)
    throws ShadowDatabaseException
  {
    // A ShadowDatabaseException from the target is rethrown unchanged. Other Exceptions are
    // wrapped, and Errors keep only their message.
    Throwable targetEx = ex.getTargetException ();
    if (targetEx instanceof ShadowDatabaseException)
    {
      throw (ShadowDatabaseException)targetEx;
    } else if (targetEx instanceof Exception)
    {
      throw new ShadowDatabaseException("Method call failed", (Exception)targetEx);
    } else
    {
      throw new ShadowDatabaseException(new StringBuffer ("Method call failed ")
          .append (targetEx.getMessage ()).toString ());
    }
  }

  /**
   * Flag to indicate if the shadow database is enabled.
   * @return true if shadow database is enabled.
   */
  public boolean hasShadowDatabaseEnabled ()
  {
    if (shadowDBService == null) return false;
    Boolean result = null;
    try
    {
      result = (Boolean)hasShadowDBEnabledMethod.invoke (shadowDBService, null);
    } catch (InvocationTargetException ex)
    {
      handleTargetException (ex);
    } catch (IllegalAccessException ex)
    {
      throw new ShadowDatabaseException("Has enabled failed", ex);
    }
    // This is reached only after a successful invoke, because handleTargetException always throws.
    return (result);
  }

  /**
   * Loads the shadow database service class and initializes it.
   *
   * @throws ShadowDatabaseException if loading fails
   */
  private void loadShadowDatabaseService () throws ShadowDatabaseException
  {
    try
    {
      // The classes are loaded by name, so the shadow database service need not be present unless
      // shadowing is enabled. A missing class surfaces as a ShadowDatabaseException.
      Class factoryClass = Class.forName (SHADOW_FACTORY_CLASS);
      Class shadowDBServiceClass = Class.forName (SHADOW_DB_SERVICE_CLASS);
      Class booleanClass = Class.forName ("java.lang.Boolean");
      // The local variable shadows the field. The field is set only at the end, once init has
      // succeeded.
      Object shadowDBService = shadowDBServiceClass.newInstance ();
      enableShadowDBMethod = shadowDBServiceClass.getMethod ("enableShadowDatabase",
          new Class[]
          { factoryClass, booleanClass});
      disableShadowDBMethod = shadowDBServiceClass.getMethod ("disableShadowDatabase",
          null);
      hasShadowDBEnabledMethod = shadowDBServiceClass.getMethod (
          "hasShadowDatabaseEnabled", null);
      // init is looked up by the runtime class of storage. The backend must be open, or this fails
      // and is wrapped below.
      shadowDBServiceClass.getMethod ("init", new Class[]
          { storage.getClass ()}).invoke (shadowDBService, new Object[]
          { storage});
      this.shadowDBService = shadowDBService;
    } catch (Exception ex)
    {
      throw new ShadowDatabaseException("Loading of shadow database service failed", ex);
    }
  }

  /**
   * Opens a database file and all the services, but does not initialize
   * anything.
   * @param fileDir the name of the enclosing directory (can be null).
   * @param fileName the name of the file to open.
   * @param readOnly true if the file should be opened read only.
   * @param env the environment for resolving naming overrides.
   * @throws FileNotFoundException if the database does not exist.
   * @throws NavajoFileDirtyException if the database is not closed.
   * @throws NavajoFileInvalidException if the database is invalid.
   * @throws NavajoException if the backend is already open or a parameter error
   *           is detected.
   * @throws NavajoFatalErrorException if anything else goes wrong.
   */
  public void open (String fileDir, String fileName, boolean readOnly,
      Context env) throws FileNotFoundException, NavajoFileDirtyException,
      NavajoFileInvalidException, NavajoException,
      NavajoFatalErrorException
  {
    // Check that backend is closed.
    if (storage != null) throw new NavajoException("backend already open");

    // Check that file does exist
    NavajoFile f = NavajoFile.create (fileDir, fileName, readOnly, null, env);
    // A missing file is reported before any field is assigned.
    if (!f.exists ())
    {
      throw new FileNotFoundException(new StringBuffer (
          "file does not exist: ").append (fileName).toString ());
    }

    // Open the file.
    try
    {
      file = f;
      file.open ();
    } catch (IOException ex)
    {
      // storage is still null at this point. Both fields are reset so the backend stays closed.
      storage = null;
      file = null;
      throw NavajoException.from (ex);
    }

    // Open the storage
    try
    {
      storage = new NavajoStorage(fileDir, file, env, null, false,
          false);
    } catch (NavajoException ex)
    {
      // Close errors are ignored so the storage exception is the one propagated.
      try
      {
        file.close ();
      } catch (IOException ex2)
      {}
      file = null;
      storage = null;
      throw ex;
    }
    boolean servicesOpened = false;
    try
    {
      openServices (false, env);
      servicesOpened = true;
    } finally
    {
      // No transaction is open yet, so a clean close leaves the database clean. Close errors are
      // ignored so the service exception is the one propagated.
      if (!servicesOpened)
      {
        try
        {
          close ();
        } catch (NavajoException ex)
        {
          silentClose ();
        }
      }
    }
  }

  /**
   * Opens all the services.
   */
  private void openServices (boolean doCreate, Context env)
    throws NavajoException, NavajoFatalErrorException
  {
    // Start system transactions if in update mode. Otherwise, use 0, since no
    // transactions are possible.
    long xid = doCreate ? transactionBegin () : 0;
    // opened becomes true only as the last step of the try. The finally block uses it to detect
    // any failure, including runtime exceptions.
    boolean opened = false;
    try
    {
      if (doCreate) // Create only
      {
        // Block size is taken from env only when creating. An existing database uses the block
        // size held by storage.
        int blockSize = env.getInteger (null, KEY_BLOCK_SIZE,
            DEFAULT_BLOCK_SIZE);

        // Check on the configuration parameters, must be at least 64 (MINIMUM_BLOCK_SIZE)
        if (blockSize > storage.getPageSize ())
        {
          throw new NavajoException(new StringBuffer(
              "Incompatible parameters, page size (").append (
              storage.getPageSize ()).append (
              ") must be greater than block size (").append (blockSize)
              .append (")").toString ());
        }
        // For example, page size 4096 with block size 128 passes (32 blocks per page). Block size
        // 96 with the same page size is rejected.
        if (blockSize >= MINIMUM_BLOCK_SIZE
            && (storage.getPageSize () % blockSize) != 0)
        {
          throw new NavajoException(new StringBuffer(
              "Incompatible parameters, page size (").append (
              storage.getPageSize ()).append (
              ") must be an integer multiple of block size (").append (
              blockSize).append (")").toString ());
        }
        if (blockSize < MINIMUM_BLOCK_SIZE)
        {
          throw new NavajoException(new StringBuffer(
              "Illegal parameter value, blockSize must be >= ").append (
              MINIMUM_BLOCK_SIZE).append (",  found ").append (blockSize)
              .toString ());
        }
        // The block size is written within the system transaction, so a rollback also undoes it.
        storage.setBlockSize (xid, blockSize);
      }

      // Open and create the record manager.
      recordMgr = new RecordManager(xid, storage, doCreate, storage
          .getBlockSize (), env);

      // Open and create the free space manager.
      freeSpaceService = new FreeSpaceService(xid , recordMgr, doCreate,
          env.get (null, KEY_FREE_SPACE_MANAGER, "pgws"));

      // Open and create the tree index service
      int indexCacheSize = env.getInteger (null, KEY_INDEX_CACHE_SIZE,
          DEFAULT_INDEX_CACHE_SIZE);
      // The index cache size is validated on every open, not just on create. For example, 1 is
      // rejected and 2 is accepted.
      if (indexCacheSize < MINIMUM_INDEX_CACHE_SIZE)
      {
        throw new NavajoException(new StringBuffer(
            "Illegal parameter value, indexCacheSize must be >= ")
            .append (MINIMUM_INDEX_CACHE_SIZE).append (
                ",  found ").append (indexCacheSize).toString ());
      }
      treeIndexService = new TreeIndexService(recordMgr, indexCacheSize);
      if (doCreate) treeIndexService.create (xid);
      else treeIndexService.open (xid);

      // Open and create the name service
      nameService = new NameService(xid, treeIndexService, doCreate);

      // Open and create the buffer service.
      bufferService = new BufferService(xid, treeIndexService, recordMgr, doCreate);
      opened = true;
    } catch (ContextException ex)
    {
      // A ContextException from the env lookups is wrapped.
      throw new NavajoException("cannot read storage configuration", ex);
    } finally
    {
      // If opening failed, rollback the system transaction.
      if (!opened && doCreate)
      {
        try
        {
          transactionRollback (xid);
        } catch (Exception ex)
        {
          // A rollback failure is recorded but swallowed, so the original exception keeps
          // propagating.
          lastExc = ex;
        }
      }
      if (!opened)
      {
        // Invalidate the services so they can be garbage collected.
        treeIndexService = null;
        nameService = null;
        bufferService = null;
        recordMgr = null;
      }
    }
    // Commit the system transaction.
    if (doCreate) transactionCommit (xid);
  }

  /**
   * Recovers the database (commits all prepared transactions).
   * @param fileDir the name of the enclosing directory (can be null).
   * @param fileName the name of the file to recover.
   * @param env  the environment used for naming overrides.
   * @return   the transactions in the left in the prepared state.
   * @throws FileNotFoundException if the database does not exist.
   * @throws NavajoFileInvalidException if the database is invalid.
   * @throws NavajoException if the backend is opened or a parameter error is
   *         detected.
   * @throws NavajoFatalErrorException if anything else goes wrong.
   */
  public long[] recover (String fileDir, String fileName, Context env)
    throws FileNotFoundException, NavajoFileInvalidException,
    NavajoException, NavajoFatalErrorException
  {
    // Check that backend is closed.
    if (storage != null) throw new NavajoException("backend already open");

    // Check that file does exist
    NavajoFile f = NavajoFile.create (fileDir, fileName, false, null, env);
    if (!f.exists ())
    {
      throw new FileNotFoundException(new StringBuffer (
          "File does not exist: ").append (fileName).toString ());
    }

    // Open the database file.
    try
    {
      file = f;
      file.open ();
    } catch (IOException ex)
    {
      storage = null;
      file = null;
      throw NavajoException.from (ex);
    }

    // Open the storage
    try
    {
      storage = new NavajoStorage(fileDir, file, env, null, false,
          true);

      // Move the transaction counter past the highest prepared transaction.
      long[] prepared = storage.recover ();
      // Worked example: with the counter at 1 and prepared {5, 3}, i=1 gives 4, then i=0 gives 6,
      // so the next transactionBegin returns 7.
      if (prepared != null)
      {
        for (int i = prepared.length - 1; i >= 0; i--)
        {
          if (prepared[i] > backendUniqueXid) backendUniqueXid = prepared[i] + 1;
          // Forget the transactions that are not in the prepared state, so
          // only the prepared ones remain.
          switch (storage.getState (prepared[i]))
          {
            // State 2 entries are kept. States 4 and 6 are forgotten, and any other state is
            // treated as corruption.
            case 2:
              // Still prepared, keep it.
              break;
            case 4:
            case 6:
              storage.forget (prepared[i]);
              break;
            default:
              throw new NavajoException("NavajoStorage corrupt");
          }
        }
      }
    } catch (RuntimeException ex)
    {
      // Both handlers close without reporting further errors, so the original exception is the one
      // rethrown.
      silentClose ();
      throw ex;
    } catch (NavajoException ex)
    {
      silentClose ();
      throw ex;
    }

    // Open all the services.
    boolean servicesOpened = false;
    try
    {
      openServices (false, env);
      servicesOpened = true;
    } finally
    {
      if (!servicesOpened) silentClose ();
    }
    // The list is queried again so the result reflects the forgets above.
    return storage.recover ();
  }

  /**
   * Restart all services.
   * @param xid -  the transaction id to use.
   * @throws NavajoException if a database operation error occurs.
   * @throws NavajoFatalErrorException if a system error occurs.
   */
  private void restartServices (long xid) throws NavajoException, NavajoFatalErrorException
  {
    // Restart in memory buffers
    recordMgr.restart (xid);
    // Services restart bottom-up, in the reverse order of flushServices.
    freeSpaceService.restart (xid);
    treeIndexService.restart (xid);
    bufferService.restart (xid, false);
  }

  /**
   * Closes the storage after a panic, or just the file if there is no
   * storage, without reporting errors.
   */
  private void silentClose ()
  {
    if (storage != null)
    {
      // When storage exists only closeAfterPanic is called. The file is closed directly only when
      // no storage was built.
      storage.closeAfterPanic ();
      storage = null;
    } else if (file != null)
    {
      try
      {
        file.close ();
      } catch (IOException ex)
      {}
    }
    file = null;
  }

  /**
   * Starts a system transaction.
   * @throws NavajoException if the transaction cannot be started.
   */
  public long transactionBegin () throws NavajoException
  {
    // The static counter is shared by every backend in the JVM. With pre-increment, the first id
    // from a fresh counter is 2.
    long xid = ++backendUniqueXid;
    storage.start (xid);
    return xid;
  }

  /**
   * Commits a system transaction.
   * @param xid  the transaction to commit.
   * @throws NavajoException if the transaction cannot be prepared.
   * @throws NavajoFatalErrorException if the transaction cannot be committed.
   */
  public void transactionCommit (long xid)
    throws NavajoException, NavajoFatalErrorException
  {
    // Cleared so that after a failure lastExc holds only this commit's error.
    lastExc = null;
    // A transaction in state 2 only needs the simple commit
    if (storage.getState (xid) == 2)
    {
      // This branch flushes no services.
      storage.commit (xid);
      storage.forget (xid);
    } else
    {
      // Make sure that all of the services know to write their data.
      boolean commited = false;
      byte[] commitBuff = null;
      try
      {
        // create the commit buffer.
        commitBuff = new byte[16000];

        // Tell all services to flush their data.
        flushServices (xid);

        // commited is set only after commit1PC returns. Any earlier failure leads to rollback in
        // the finally block.
        storage.commit1PC (xid);
        commited = true;
      } catch (Throwable ex)
      {
        lastExc = ex;
      } finally
      {
        commitBuff = null;
        if (!commited)
        {
          boolean rollbackOk = false;
          Throwable abortExc = null;
          try
          {
            // Rollback the current transaction and restart the services so
            // all memory is reloaded.
            storage.rollback (xid);
            // Restarting reloads the services' in-memory state after the rollback.
            restartServices (xid);
            rollbackOk = true;
          } catch (Throwable ex2)
          {
            abortExc = ex2;
          } finally
          {
            if (!rollbackOk)
            {
              // handleDoubleError always throws a NavajoFatalErrorException, so the rethrow below
              // runs only after a successful rollback.
              handleDoubleError ("rollback failure during commit",
                  abortExc, lastExc);
            }
          }
          // RuntimeException and NavajoException keep their types, other Exceptions are wrapped,
          // and Errors become a NavajoException carrying the class name and message.
          if (lastExc instanceof RuntimeException)
          {
            throw (RuntimeException)lastExc;
          } else if (lastExc instanceof NavajoException)
          {
            throw (NavajoException)lastExc;
          } else if (lastExc instanceof Exception)
          {
            throw new NavajoException("backend commit failure",
                (Exception)lastExc);
          } else
          {
            throw new NavajoException(new StringBuffer(
                lastExc.getClass ().getName ()).append (": ").append (
                lastExc.getMessage ()).toString ());
          }
        }
      }
    }
  }

  /**
   * Returns the current state of the transaction.
   * @param xid  the transaction to query.
   */
  public int transactionGetState (long xid) throws NavajoException
  {
    return storage.getState (xid);
  }

  /**
   * Prepares the transaction for committing and saves all files
   * @param xid  the transaction to prepare.
   * @return the result of preparing the storage
   * @throws NavajoException if the transaction cannot be prepared.
   * @throws NavajoFatalErrorException if the transaction cannot be
   *         rolled back.
   */
  public boolean transactionPrepare (long xid)
    throws NavajoException, NavajoFatalErrorException
  {
    boolean canWrite = false;
    lastExc = null;
    try
    {
      // Tell all services tog flush their data.
      flushServices (xid);

      // Prepare the transaction and close the storage wrt the transaction
      canWrite = storage.prepare (xid);
    } catch (NavajoException ex)
    {
      lastExc = ex;
      try
      {
        storage.rollback (xid);
      } catch (Exception ex2)
      {
        // If rollback fails, this is a fatal error
        handleDoubleError ("rollback failure during prepare", ex2, ex);
      }
      throw ex;
    } catch (RuntimeException ex)
    {
      lastExc = ex;
      try
      {
        storage.rollback (xid);
      } catch (Exception ex2)
      {
        // If rollback fails, this is a fatal error
        handleDoubleError ("rollback failure during prepare", ex2, ex);
      }
      throw ex;
    }
    return (canWrite);
  }

  /**
   * Rolls back a system transaction and restarts the services.
   * @param xid  the transaction to rollback.
   * @throws NavajoException if the transaction cannot be aborted.
   * @throws NavajoFatalErrorException if the transaction cannot be
   *         rolled back.
   */
  public void transactionRollback (long xid)
    throws NavajoException, NavajoFatalErrorException
  {
    try
    {
      storage.rollback (xid);
      // On a proper rollback, restart the services
      restartServices (xid);
      // Forget the transaction if it is in state 4.
      if (storage.getState (xid) == 4)
      {
        storage.forget (xid);
      }
    } catch (Throwable ex)
    {
      // Any failure, including one in restartServices, becomes fatal. The cause is carried only as
      // message text.
      handleDoubleError ("failure during rollback", null,
          new NavajoException(ex.getMessage ()));
    }
  }
}
