package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.backend.navajo.CacheFullException;
import com.midaza.rt.backend.navajo.NavajoBackend;
import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFileDirtyException;
import com.midaza.rt.backend.navajo.NavajoFileInvalidException;
import com.midaza.rt.backend.navajo.NavajoWriteProtectedException;
import com.midaza.rt.backend.navajo.TransactionInvalidException;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

public class NavajoStorage {

  // Storage KEYS
  final static String KEY_SWAP_OUT_PAGES = "swapOutPages";
  final static String KEY_TRANSACTION_MODE = "transactionMode";
  final static String KEY_PAGE_SIZE = "pageSize";
  final static String KEY_CACHE_SIZE = "cacheSize";
  final static String KEY_LOG_FILE_NAME = "logFileName";
  final static String KEY_DIRTY_PAGE_SWAP_OUT_PENALTY = "dirtyPageSwapOutPenalty";
  final static String KEY_USE_OLD_VERSION = "createDatabaseVersion";

  // defaults
  final static int DEFAULT_PAGE_SIZE = 8192;
  final static int DEFAULT_CACHE_SIZE = 32;
  final static int DEFAULT_TRANSACTION_MODE = 2;
  final static int DEFAULT_DIRTY_PAGE_SWAP_OUT_PENALTY = 300;
  final static String DEFAULT_LOG_FILE_EXT = ".nlg";
  final static String DEFAULT_USE_OLD_VERSION = null; // no old version

  /**
   * Minimum page size.
   */
  final static int MINIMUM_PAGE_SIZE = 192;

  /**
   * Minimum cache size in number of pages.
   */
  final static int MINIMUM_CACHE_SIZE = 4;

  final static boolean DELETE_EXISTING_LOG_FILE = true;

  /**
   * Magic number identifying Navajo Database.
   */
  final static int MAGIC_NUMBER = 268242874;

  /**
   * earliest supported version
   */
  final static int LOWEST_SUPPORTED_VERSION = 0;

  /**
   * current version written to database header
   */
  final static int CURRENT_VERSION_NUMBER = 2;

  /**
   * latest supported backend format version number
   */
  final static int LATEST_SUPPORTED_VERSION = 2;

  /**
   * Earliest version with extended header properties.
   */
  final static int EXTENDED_HEADER_VERSION = 1;

  /**
   * Size of the file header.
   */
  public final static int HEADER_SIZE = 32;
  /**
   * Offset of magic in file header.
   */
  final static int OFFSET_MAGIC = 0;
  /**
   * Offset of version in file header.
   */
  final static int OFFSET_VERSION = 4;
  /**
   * Offset of file id in file header.
   */
  final static int OFFSET_FILEID = 8;
  /**
   * Offset of log file id in file header.
   */
  final static int OFFSET_LOGFILEID = 12;
  /**
   * Offset of block size in file header.
   */
  final static int OFFSET_BLOCKSIZE = 16;

  /**
   * Offset of page size in file header.
   */
  final static int OFFSET_PAGESIZE = 20;

  /**
   * Offset of database properties in file header.
   */
  final static int OFFSET_PROPERTIES = 24;

  /**
   * Matches the 8-byte address prefix rollback reads from each undo entry.
   */
  final static int SLICE_ADDRESS_SIZE = 8;

  private int version = LATEST_SUPPORTED_VERSION;

  /**
   * Encapsulates the file where the database is stored.
   */
  private NavajoFile file;

  /**
   * stores whether the database is read only
   */
  private boolean readonly;

  /**
   * Cache holding the database pages.
   */
  private DiskPageCache myCache;

  final private int cacheSize;

  final private int swapOutPages;

  final private int transactionMode;

  final private int dirtyPageSwapOutPenalty;

  /**
   * Transaction log
   */
  private UndoTransactionLog log = null;
  private NavajoFile logFile = null;
  private final String logFileName;

  private UndoLogIterator undoLogIterator = null;

  private int blockSize;
  private int pageSize;
  private int properties = 0;

  /**
   * By using transient write protection one can prevent further writes to the
   * database for the current run through the application.
   */
  private boolean transientWriteProtected = false;

  /**
   * Constructs a storage for a NavajoDatabase.
   *
   * @param databaseName Name of the database.
   * @param file The file used for the database.
   * @param context Configuration of the storage.
   * @param initializer Properties passed on to the log file.
   * @param create Whether a new database header is created.
   * @param allowDirtyRecover Whether a dirty database may be recovered.
   */
  public NavajoStorage(String databaseName, NavajoFile file, Context context,
      Properties initializer, boolean create, boolean allowDirtyRecover)
      throws NavajoFileInvalidException, NavajoFileDirtyException,
      NavajoException {

    // The header is read first because it supplies pageSize for the cache. The cache must exist
    // before the log, since createLog writes the log id through it.
    try {
      this.file = file;
      this.readonly = this.file.isReadonly();

      // get backend version to use
      String useOldVersion = context.get(null, KEY_USE_OLD_VERSION, null);
      // This only matters for a new file; readHeader replaces version with the stored one.
      if (useOldVersion != null)
        version = mapNavajoVersionToBackendVersion(useOldVersion);

      // For an existing file, readHeader replaces this with the page size stored in the header.
      pageSize = context.getInteger(null, KEY_PAGE_SIZE, DEFAULT_PAGE_SIZE);
      cacheSize = context.getInteger(null, KEY_CACHE_SIZE, DEFAULT_CACHE_SIZE);
      // The default is a fifth of the cache, at least 1: 32 pages give 6, and 4 pages give 1.
      swapOutPages =
          context.getInteger(null, KEY_SWAP_OUT_PAGES, ((cacheSize / 5) == 0)
              ? 1
              : (cacheSize / 5));
      dirtyPageSwapOutPenalty =
          context.getInteger(null, KEY_DIRTY_PAGE_SWAP_OUT_PENALTY,
              DEFAULT_DIRTY_PAGE_SWAP_OUT_PENALTY);
      transactionMode =
          context.getInteger(null, KEY_TRANSACTION_MODE,
              DEFAULT_TRANSACTION_MODE);
      logFileName =
          context.get(null, KEY_LOG_FILE_NAME, getDefaultLogName(this.file
              .name()));

      int logId = 0;
      if (!create) {
        logId = readHeader();
      } else {
        // create database file
        createHeader();
      }

      myCache = new DiskPageCache(this.file, pageSize,
          dirtyPageSwapOutPenalty, cacheSize);

      // The header holds a non-zero log file id only while a log is in use; closeLog clears it
      // through removeLogFile. A non-zero id on open therefore means the last run ended without a
      // clean close. The system property navajo.debug.logfile forces the clean path.
      boolean isDirty =
          !(Boolean.getBoolean("navajo.debug.logfile") || logId == 0);

      // db is dirty and dirty recover not allowed
      if (isDirty && !allowDirtyRecover) {
        throw new NavajoFileDirtyException();
      }

      // db is dirty and readonly
      if (isDirty && readonly) {
        throw new NavajoFileDirtyException(
            "cannot recover read-only database");
      }

      // protected and not readonly and not dirty
      if ((isWriteProtected() && !readonly && !isDirty)) {
        // A clean write-protected database may still be opened read-only.
        throw new NavajoWriteProtectedException("database "
            + this.file.name()
            + " is marked as read only and may not opened for writing");
      }

      // A read-only storage has no log, so methods that use the log test readonly first.
      if (!readonly) {
        // not readonly: open log
        if (isDirty) {
          openLog(databaseName, logId, context, initializer);
        } else {
          createLog(databaseName, context);
        }
      }
    } catch (ContextException ce) {
      throw new NavajoException("cannot read storage configuration", ce);
    } catch (NavajoException bke) {
      // NavajoException is an IOException here, so it is rethrown as is rather than wrapped by the
      // handler below.
      throw bke;
    } catch (IOException ioe) {
      throw NavajoException.from(ioe);
    }
  }

  /**
   * Obtains a slice from the disk page.
   *
   * @param sliceAddress
   * @param count
   * @throws NavajoException
   */
  private Slice _getSlice(long sliceAddress, int count, boolean forWriting,
      long tid) throws NavajoException {

    DiskPage page = null;
    Slice rc = null;
    int pageNo = mapSliceToPage(sliceAddress);
    // Pages are numbered from 1. With pageSize 8192, address 20000 maps to page 3 at offset 3616.
    int offset = (int) (sliceAddress % pageSize);

    try {

      synchronized (myCache) {
        do {
          try {

            page = myCache.getPage(pageNo, false);
            rc = page.getSlice(sliceAddress, offset, count, forWriting);

          } catch (CacheFullException e) {
            Object[] candidates = myCache.swapOutCandidates(swapOutPages);

            if (!readonly) {
              // if dirty: flush log
              if (containsDirtyPages(candidates)) {
                // The log is flushed before dirty pages are swapped out, so their before images
                // reach the log before the pages reach the file.
                log.flush(tid);
              }
            }

            if (candidates.length == 0) {
              throw new NavajoException("no pages to swap out");
            }

            myCache.swapOut(candidates);

          } catch (EOFException e) {

            if (forWriting) {
              // grow file
              long fileLength = file.length();

              // A file shorter than one page is grown to exactly pageSize; otherwise it grows by
              // one page. For example, a 32-byte file grows by 8160 bytes.
              file
                  .growBy(fileLength < pageSize
                      ? pageSize - (int) fileLength
                      : pageSize);
            } else {
              // don't enlarge file for readonly slices
              throw new NavajoException(
                  "cannot grow file for read access", e);
            }
          }
        } while (page == null);
      }
    } catch (NavajoException bke) {
      throw bke;
    } catch (IOException ioe) {
      throw new NavajoException("cannot read page", ioe);
    }

    if (forWriting) {
      // A tid of 0 writes without a before image. Rollback and header updates use it, so those
      // writes are never undone.
      if (tid != 0 && !readonly) {
        try {
          log.putBeforeImage(tid, rc);
        } catch (NavajoException bke) {
          // The slice is handed back to its page before failing, so it is not left checked out.
          page.ungetSlice(rc);
          throw new NavajoException("cannot log slice", bke);
        }
      }
    }

    return rc;
  }

  /**
   * Close the storage. Close the database file and the log file.
   *      Remove Pages from cache after writing them to disk.
   * @throws   NavajoException
   */
  public void close() throws NavajoException {
    // closeLog uses file and myCache, which closeFile sets to null, so the order matters.
    closeLog();
    closeFile();
  };

  public void closeAfterPanic() {
    try {
      closeFile();
    } catch (NavajoException e) {
    }
    // ensure that the database file is not used any more
    file = null;

    // The log file is closed but kept and the header id is not cleared, so the next open runs
    // recovery.
    silentLogFileClose();
  }

  /**
   * Close the database file. Remove buffered pages from cache.
   *
   * @throws NavajoException
   */
  private void closeFile() throws NavajoException {

    try {
      file.close();
      file = null;
      myCache = null;
    } catch (IOException ioe) {
      if (ioe instanceof NavajoException)
        throw(NavajoException) ioe;
      else
        throw new NavajoException("can not close database file: "
            + file.name(), ioe);
    }
  }

  /**
   * This must be called only by {@link #close}.
   *
   * @exception IOException Passed on.
   */
  private void closeLog() throws NavajoException {

    if (!readonly) {

      // Closing is refused while any transaction is still in the log.
      if (log.getActiveTransactions() != null) {
        throw new NavajoException("active transactions pending");
      }

      myCache.check(true);

      // Free resources in logging system
      log.free(); // could throw NavajoException

      log = null;

      // Without a log file (transaction mode 0) nothing clears the header, so the cache and file
      // are flushed directly.
      if (logFile != null) {
        removeLogFile(logFile); // could throw NavajoException
        logFile = null;
      } else {
        try {
          myCache.flush();
          file.flush();
        } catch (IOException ioe) {
          if (ioe instanceof NavajoException)
            throw(NavajoException) ioe;
          else
            throw new NavajoException("can not flush database file: "
                + file.name(), ioe);
        }
      }
    }
  }

  /**
   * State codes used with the log: 0 not active, 1 active, 2 precommitted, 3 rollback, 4 rollback
   * end, 6 committed.
   */
  public void commit(long tid) throws NavajoException {

    if (readonly) {
      throw new TransactionInvalidException();
    }

    if (isWriteProtected()) {
      throw new NavajoWriteProtectedException(
          "Unable to commit transaction on write-protected database "
              + file.name());
    }

    // Finalize the transaction in the log. A two phase commit,
    // e.g. a prepare call must have occured before.
    log.setState(tid, 6); // committed
  }

  /**
   * Commits a transaction without using 2PC protocol, using before images. Use
   * of this method is faster than using prepare/commit. This method is
   * appropriate for transactions known not to fail, (e.g. a number of inserts
   * and updates which cannot break deferred constraints given map/collection
   * predicates).
   *
   * @param tid
   * @throws NavajoException
   */
  public void commit1PC(long tid) throws NavajoException {

    if (readonly) {
      throw new TransactionInvalidException();
    }

    if (isWriteProtected()) {
      throw new NavajoWriteProtectedException(
          "Unable to commit transaction on write-protected database "
              + file.name());
    }

    // The log and cache are flushed before the transaction is marked not active.
    flushChanges(tid);

    log.setState(tid, 0); // not active
  }

  /**
   * Tests whether a Dirty Page is part of a candidate set.
   *
   * @param candidates a Collection of DiskPage objects
   * @return true iff a page in candidates is dirty.
   */
  private boolean containsDirtyPages(Object[] candidates) {

    for (int i = candidates.length - 1; i >= 0; i--) {
      if (candidates[i] != null) {
        if (((DiskPage) candidates[i]).isDirty()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Creates a random number id.
   *
   * @return A random non-zero int.
   */
  private static int createFileId() {
    // we need to get sure that we have a non zero id

    int i;

    // Zero is excluded because a zero log file id in the header means no log.
    do {
      i = new Random().nextInt();
    } while (i == 0);

    return i;
  }

  /**
   * Creates the database magic header, identifying a file as belonging to the
   *      database system.
   * @exception NavajoException Passed on.
   * @exception IOException Passed on.
   */
  private void createHeader() throws IOException {

    if (file.length() != 0) {
      throw new NavajoException("database file " + file.name()
          + " not empty");
    }

    byte[] data = new byte[HEADER_SIZE];

    TypeWriter.writeInt(MAGIC_NUMBER, data, OFFSET_MAGIC);
    TypeWriter.writeInt(version, data, OFFSET_VERSION);
    TypeWriter.writeInt(createFileId(), data, OFFSET_FILEID);
    TypeWriter.writeInt(0, data, OFFSET_LOGFILEID);
    // On creation blockSize is still 0; setBlockSize stores the real value later.
    TypeWriter.writeInt(blockSize, data, OFFSET_BLOCKSIZE);

    // For backend version 0 the page size field stays zero.
    if (version >= EXTENDED_HEADER_VERSION) {
      TypeWriter.writeInt(pageSize, data, OFFSET_PAGESIZE);
    }

    TypeWriter.writeInt(properties, data, OFFSET_PROPERTIES);

    file.writeAt(data, 0);
  }

  private void createLog(String databaseName, Context context)
      throws NavajoException, IOException {

    if (transactionMode != 0) {
      Properties initializer = new Properties();
      initializer.put("NavajoLogFile", "true");
      logFile =
          NavajoFile.create(databaseName, logFileName, false,
              initializer, context);

      if (logFile.exists()) {
        if (!logFile.delete()) {
          logFile = null;

          throw new NavajoException("cannot delete log file '"
              + logFileName + "'.");
        }
      }

      logFile.open();
    }

    int logFileId = 0;

    // Only modes 2 and 3 get a log id. In other modes the header id stays 0, so opening never
    // recovers.
    if (transactionMode == 2 || transactionMode == 3)
      logFileId = createFileId();

    log = new UndoTransactionLog(transactionMode, logFile, context,
        logFileId, false);

    // Write log file id to file header, so recover can work.
    if (logFileId != 0) {

      byte[] data = new byte[4];

      TypeWriter.writeInt(logFileId, data, 0);

      file.writeAt(data, OFFSET_LOGFILEID);
      file.flush();

      // The cached copy of page 1 gets the same id, so a later flush of that page cannot write
      // back the old value.
      setLogFileIdInCache(logFileId);
    }
  }

  private void flushChanges(long tid) throws NavajoException {

    if (!readonly) {
      try {
        // Make Pages committed.

        if (log != null) {
          // The log is flushed before the pages, in the same order as swap-out.
          log.flush(tid);
        }

        myCache.flush();

      } catch (IOException ioe) {
        throw new NavajoException("unable to flush changes", ioe);
      }
    }
  }

  public void forget(long tid) throws NavajoException {

    if (readonly) {
      throw new TransactionInvalidException();
    }

    log.setState(tid, 0); // not active
  }

  public int getBlockSize() {
    return blockSize;
  }

  public int getCacheSize() {
    return cacheSize;
  }

  public NavajoFile getDBFile() {
    return file;
  }

  public final static String getDefaultLogName(String dbName) {
    return dbName + DEFAULT_LOG_FILE_EXT;
  }

  public final int getDirtyPageSwapOutPenalty() {
    return dirtyPageSwapOutPenalty;
  }

  public final InputStream getInputStream(boolean clean) {
    return myCache.getInputStream(clean);
  }

  public final int getLogCacheSize() {
    return log == null ? 0 : log.getLogCacheSize();
  }

  public NavajoFile getLogFile() {
    return logFile;
  }

  public final String getLogFileName() {
    return logFileName;
  }

  public final int getLogPageSize() {
    return log == null ? 0 : log.getLogPageSize();
  }

  public int getPageSize() {
    return pageSize;
  }

  /**
   * Reads the size in blocks from the database file.
   *
   * @return The size in blocks.
   */
  public final int getSizeInBlocks() {

    long fileLength = 0;

    try {
      if (file != null) {
        // Partial blocks are dropped, and an unreadable length yields 0.
        fileLength = file.length() / blockSize;
      }
    } catch (IOException e) {
      ;
    }

    return (int) fileLength;
  }

  public Slice getSlice(long sliceAddress, int count, boolean forWriting,
      long tid) throws NavajoException {

    if (forWriting) {
      if (tid == 0) {
        throw new NavajoException("transaction ID 0 not allowed");
      }

      if (isWriteProtected()) {
        throw new NavajoWriteProtectedException(
            "attempt to write to read only database");
      }
    }
    return _getSlice(sliceAddress, count, forWriting, tid);
  }

  public int getState(long tid) throws NavajoException {

    if (readonly) {
      return 0; // not active
    }

    return log.getState(tid);
  }

  public final int getSwapOutPages() {
    return swapOutPages;
  }

  public final int getTransactionMode() {
    return transactionMode;
  }

  public final int getVersion() {
    return version;
  }

  public boolean isReadonly() {
    return readonly;
  }

  private boolean isWriteProtected() {
    // Bit 0 of the header properties is persistent protection; the transient flag only lasts for
    // this run.
    return ((properties & 1) != 0) ? true : transientWriteProtected;
  }

  private final static int mapNavajoVersionToBackendVersion(String version)
      throws NavajoException {

    if (NavajoBackend.compareVersionStrings(version, "1.0.0.0") == -1)
      throw new NavajoException(
          "Versions prior to 1.0.0.0 are not supported, useOldVersion="
              + version);

    if (NavajoBackend.compareVersionStrings(version, "1.0.7.20") == -1)
      return 0;

    return LATEST_SUPPORTED_VERSION;
  }

  public int mapSliceToPage(long sliceAddress) {

    return (int) (sliceAddress / pageSize + 1);
  }

  private void openLog(String databaseName, int logId, Context context,
      Properties initializer) throws NavajoException, IOException {

    if (initializer == null) {
      initializer = new Properties();
    } else {
      // Wrapping the caller's Properties as defaults keeps the put below out of the caller's
      // object, while getProperty still sees its entries.
      initializer = new Properties(initializer);
    }

    initializer.put("NavajoLogFile", "true");
    logFile =
        NavajoFile.create(databaseName, logFileName, false, initializer, context);

    boolean dbCreatedFromInputStream =
        initializer != null
            && initializer.getProperty("initDbFromFile") != null
            && initializer.getProperty("initLogFromFile") != null;
    boolean logExist = logFile.exists();
    // A log must exist, unless the database was built from streams (both initDbFromFile and
    // initLogFromFile set); in that case it must not exist yet.
    if ((dbCreatedFromInputStream && logExist)
        || (!dbCreatedFromInputStream && !logExist)) {
      logFile = null;

      throw new NavajoFileInvalidException("no log file: " + logFileName);
    }

    try {
      logFile.open();
    } catch (IOException ioe) {
      logFile = null;

      throw ioe;
    }

    try {
      log = new UndoTransactionLog(transactionMode, logFile, context,
          logId, true);

      /* rollback if neccesary.
       */
      long[] tIds = log.getActiveTransactions();

      if (tIds != null) {
        if (!isWriteProtected()) {

          // Only transactions still active (1) or rolling back (3) are undone; the others are left
          // as they are.
          for (int i = tIds.length - 1; i >= 0; i--) {
            switch (log.getState(tIds[i])) {
              case 1: // active
              case 3: // rollback
                rollback(tIds[i]);

                break;

              default:
                // precommit and postcommit have already been commited.
                // post-rollback: already rolled back;
            }
          }

        } else {
          throw new NavajoWriteProtectedException(
              "The database is write-protected.");
        }
      }
      // else: no active transactions;
    } catch (RuntimeException re) {
      silentLogFileClose();

      throw re;
    } catch (NavajoException bke) {
      silentLogFileClose();

      throw bke;
    }
    // Reached when the header is write-protected and nothing was left to roll back. close()
    // removes the log and clears the header id before opening is refused.
    if (isWriteProtected()) {
      String dbName = file != null ? file.name() : "null";

      close();

      throw new NavajoWriteProtectedException("database " + dbName
          + " is marked as read only and may not opened for writing");
    }
  }

  /**
   * Prepare the commit of the given transaction.
   *
   * @param tid
   * @return false iff rollback needs to be called.
   * @throws NavajoException
   */
  public boolean prepare(long tid) throws NavajoException {

    if (readonly) {
      throw new TransactionInvalidException();
    }

    if (isWriteProtected()) {
      throw new NavajoWriteProtectedException(
          "Unable to prepare transaction on write-protected database "
              + file.name());
    }

    try {

      flushChanges(tid);

      // The transaction is in prepared state.
      log.setState(tid, 2); // precommitted

      return true;

    } catch (NavajoException e) {
      // error, roll back.
      rollback(tid);

      return false;
    }
  }

  /**
   * Checks the database header.
   *
   * @exception NavajoFileInvalidException If the magic is wrong.
   * @exception IOException Passed on.
   */
  private int readHeader() throws NavajoFileInvalidException, IOException {

    byte[] data = new byte[HEADER_SIZE];

    file.readAt(data, 0);

    int magic = TypeReader.readInt(data, OFFSET_MAGIC);

    version = TypeReader.readInt(data, OFFSET_VERSION);

    int logfileId = TypeReader.readInt(data, OFFSET_LOGFILEID);

    blockSize = TypeReader.readInt(data, OFFSET_BLOCKSIZE);

    if (magic != MAGIC_NUMBER) {
      throw new NavajoFileInvalidException(file.name()
          + " is not a database file");
    }

    if (version > LATEST_SUPPORTED_VERSION) {
      throw new NavajoFileInvalidException(
          "database is a newer version " + version + ", current is "
              + LATEST_SUPPORTED_VERSION);
    }

    if (version < LOWEST_SUPPORTED_VERSION) {
      throw new NavajoFileInvalidException(
          "database is an older version " + version + ", current is "
              + LATEST_SUPPORTED_VERSION);
    }

    if (version >= EXTENDED_HEADER_VERSION) {
      pageSize = TypeReader.readInt(data, NavajoStorage.OFFSET_PAGESIZE);

      if (pageSize < MINIMUM_PAGE_SIZE) {
        throw new NavajoFileInvalidException(
            "database header contains invalid page size " + pageSize);
      }
    }

    properties = TypeReader.readInt(data, NavajoStorage.OFFSET_PROPERTIES);

    /* Test block size, must be at least 32 and less than or equal to pagesize.
     */
    if (blockSize < 32
        || blockSize > pageSize) {
      throw new NavajoFileInvalidException(
          "database header contains invalid block size " + blockSize);
    }

    return logfileId;
  }

  public long[] recover() throws NavajoException {

    // Returns null when read-only; otherwise this may also be null when no transaction is active.
    if (readonly) {
      return null;
    }

    long[] activeTids = log.getActiveTransactions();

    return activeTids;
  }

  private void removeLogFile(NavajoFile logFile) throws NavajoException {
    try {

      byte[] data = new byte[4];

      TypeWriter.writeInt(0, data, 0);

      file.writeAt(data, OFFSET_LOGFILEID);
      file.flush();

      setLogFileIdInCache(0);

      logFile.close();

      boolean deleted = false;

      try {
        deleted = logFile.delete();
      } catch (SecurityException se) {
        throw new NavajoException("cannot remove log: "
            + logFile.name(), se);
      }

      if (!deleted) {
        throw new NavajoException("cannot remove log: " + logFile.name());
      }
    } catch (IOException ioe) {
      if (ioe instanceof NavajoException)
        throw(NavajoException) ioe;
      else
        throw new NavajoException("cannot remove log: "
            + logFile.name(), ioe);
    }
  }

  public void rollback(long tid) throws NavajoException {

    if (readonly) {
      throw new TransactionInvalidException();
    }

    if (isWriteProtected()) {
      throw new NavajoWriteProtectedException(
          "Unable to rollback transaction on write-protected database "
              + file.name());
    }

    try {

      // A precommitted transaction is marked as rolling back first; after restoring it ends in
      // state 4, and any other transaction ends in 0.
      if (log.getState(tid) == 2) { // precommitted
        log.setState(tid, 3); // rollback
      }

      Slice undoEntry;

      // start() supplies a fresh iterator; during recovery none exists yet, so one is created
      // here.
      if (undoLogIterator == null)
        undoLogIterator = new UndoLogIterator(log, tid);
      else
        undoLogIterator.init(log, tid);

      while (undoLogIterator.hasNext()) {
        undoEntry = undoLogIterator.getNext();

        // Each undo entry is an 8-byte slice address followed by the before image. A 40-byte entry
        // restores 32 bytes.
        long sliceAddress = undoEntry.readLong(0);

        int sliceSize = undoEntry.size() - 8;
        // tid 0 keeps the restore itself out of the undo log.
        Slice updateSlice =
            _getSlice(sliceAddress, sliceSize, true, 0);

        updateSlice.copyData(0, undoEntry, 8, sliceSize);

        ungetSlice(updateSlice);
        undoLogIterator.ungetSlice(undoEntry);
      }

      myCache.flush();

      /* Either abort again, or set not active.
       */
      if (log.getState(tid) == 3) { // rollback
        log.setState(tid, 4); // rollback end
      } else {
        log.setState(tid, 0); // not active
      }

    } catch (IOException ioe) {
      throw new NavajoException(
          "cannot rollback transaction: " + tid, ioe);
    }
  }

  public void setBlockSize(long tid, int bs) throws NavajoException {

    blockSize = bs;

    // The header change goes through the cache under tid, so it is logged and only reaches disk on
    // a flush.
    Slice s =
        _getSlice(0, HEADER_SIZE,
            true, tid);

    s.writeInt(NavajoStorage.OFFSET_BLOCKSIZE, blockSize);

    ungetSlice(s);
  }

  public void setFiles(NavajoFile dbFile, NavajoFile logFile) {
    file = dbFile;
    myCache.setFile(file);

    this.logFile = logFile;
    if (log != null) {
      log.setFile(this.logFile);
    }
  }

  public void setLogFileIdInCache(int logFileId) throws NavajoException {

    try {
      Slice s =
          _getSlice(NavajoStorage.OFFSET_LOGFILEID, 4,
              true, 0);

      s.writeInt(0, logFileId);

      ungetSlice(s);

      // With tid 0 this flushes the log, if any, and then the cache.
      flushChanges(0);
    } catch (IOException ioe) {
      if (ioe instanceof NavajoException)
        throw(NavajoException) ioe;
      else
        throw new NavajoException("cannot set log file id", ioe);
    }
  }

  /**
   * Marks the database as write-protected. The marks causing the
   * database to be read-only will be stamped on the database only if
   * "persistent" is used.
   *
   * @param persistent
   * @throws NavajoException
   */
  public void setWriteProtected(boolean persistent)
      throws NavajoException {

    if (!persistent) {
      this.transientWriteProtected = true;
      return;
    }

    try {
      // The persistent bit is written to the header only when no transaction is active.
      if (log.getActiveTransactions() == null)
      {
        // This local shadows the field, which is updated in the finally block.
        int properties = this.properties | 1;
        Slice s =
            _getSlice(NavajoStorage.OFFSET_PROPERTIES,
                4, true, 0);

        s.writeInt(0, properties);

        ungetSlice(s);

        flushChanges(0);
      }
    } catch (IOException ioe) {
      if (ioe instanceof NavajoException)
        throw(NavajoException) ioe;
      else
        throw new NavajoException("cannot protect against write", ioe);
    } finally {
      // The in-memory bit is set even when the header write is skipped because of active
      // transactions, or when it fails.
      this.properties |= 1;
    }
  }

  private void silentLogFileClose() {
    if (logFile != null) {
      try {
        logFile.close();
      } catch (IOException e) {
        ;
      }
      logFile = null;
    }
    // The log is dropped even when no log file is open; close errors are ignored.
    log = null;
  }

  public void start(long tid) throws NavajoException {
    if (readonly) {
      throw new NavajoException("storage is readonly");
    }

    if (isWriteProtected()) {
      throw new NavajoWriteProtectedException(
          "Unable to start transaction on write-protected database "
              + file.name());
    }

    log.setState(tid, 1); // active

    // iterator reused by rollback
    undoLogIterator = new UndoLogIterator();
  }

  public void ungetSlice(Slice s) throws NavajoException {

    int pageNo = mapSliceToPage(s.address());

    try {
      DiskPage page = myCache.getPage(pageNo, false);
      page.ungetSlice(s);

    } catch (IOException ioe) {
      throw new NavajoException("cannot read page", ioe);
    }
  }

}
