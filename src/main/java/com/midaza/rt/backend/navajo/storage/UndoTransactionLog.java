package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.backend.navajo.CacheFullException;
import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFileInvalidException;
import com.midaza.rt.backend.navajo.TransactionInvalidException;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.resource.Resource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** <p>A strict 2PC UNDO log implementation that supports a single
  * transaction. That that transacton must be inactive with regards to
  * the actions "abort" and "commit" before "start" is called and that
  * transaction may not be active or prepared when free() is called.</p>
  * 
  * <p>The implementation implies that before abort() is called for the
  * running transaction the files has to be flushed. Otherwise the
  * aborting transaction has uncommitted images that are undone and written
  * to the file which itself won't be flushed. When the process terminates
  * before the log file is flushed and that file is accessed, it will have
  * garbage images that are returned to the aborting running transaction
  * which would corrupt the data file in an unrecoverable way. Therefore the
  * log file is flushed when the state changes to "aborting"
  * (TXN_2PC_ABORTING).</p>
  *
  * <p>The pages of the log have a format:
  * <pre>
  * +---------------------+\
  * : cksum        (  4 ) :|
  * +---------------------+|
  * : back link    (  8 ) :|
  * +---------------------+-- one entry
  * : time stamp   (  4 ) :|
  * +---------------------+|
  * : type         (  4 ) :|
  * +---------------------+|
  * : length       (  4 ) :|
  * +---------------------+/
  * : data         ( n  ) :
  * +---------------------+ (repeated for every entry)
  * </pre>
  * The first page starts with a file header of HEADER_SIZE bytes. When an
  * entry does not fit on the current page, an entry of type ENTRY_IS_CONTD
  * is written and the log continues on the next page.</p>
  *
  * <p>The page number starts at 1, reflecting disk page numbers.</p>
  */
public final class UndoTransactionLog implements Resource {
  static final String KEY_LOG_CACHE_SIZE = "logCacheSize";
  static final String KEY_LOG_PAGE_SIZE = "logPageSize";

  static final int MIN_LOG_CACHE_SIZE = 1;
  static final int DEFAULT_LOG_CACHE_SIZE = 1;
  static final int DEFAULT_LOG_PAGE_SIZE = 8192;
  static final boolean DEBUG = false;

  public static final int TXN_INACTIVE = 0;
  public static final int TXN_RUNNING = 1;

  public static final int TXN_2PC_PREPARED = 2;
  public static final int TXN_2PC_ABORTING = 3;
  public static final int TXN_2PC_ABORTED  = 4;
  public static final int TXN_2PC_COMMITTED = 6;

  /**
   * Only SYNCFILE and WEAKSYNCFILE read or write the file header and flush. MEMORY has no file and
   * cannot swap.
   */
  public static final int MEMORY = 0;
  public static final int SWAPFILE = 1;
  public static final int SYNCFILE = 2;
  public static final int WEAKSYNCFILE = 3;

  private int cacheSize;
  private int swapOutPages;
  private int pageSize;
  private int transactionMode;
  private int state;
  private long id;
  private int timeStamp;
  /**
   * Timestamps increase by one per entry and are never reset by setState(), so entries left from
   * earlier transactions are older than new ones.
   */
  private static int TIME_STAMP_INIT = Integer.MIN_VALUE;
  private int pageId;
  private int pageOffset;
  private long lastEntry;
  private Slice currentSlice;
  private NavajoFile logFile;
  private DiskPageCache cache;

  private static final int MAGIC_NUMBER = 0xFAB00FAB;
  /**
   * Magic, a zero word, the log id and the page size, 4 bytes each.
   */
  private static final int HEADER_SIZE = 16;
  private static final int ENTRY_IS_STATE = 111111;
  private static final int ENTRY_IS_IMAGE = 222222;
  private static final int ENTRY_IS_CONTD = 333333;

  /**
   * The entry header byte layout is crc 0-3, back link 4-11, timestamp 12-15, type 16-19, data
   * size 20-23.
   */
  static final int ENTRY_HDR_CRC    =  0;/* Position in entries for header */
  static final int ENTRY_HDR_PREV   =  4;
  static final int ENTRY_HDR_TIMEST = 12;
  static final int ENTRY_HDR_TYPE   = 16;
  static final int ENTRY_HDR_DATASZ = 20;
  static final int ENTRY_HDR_TOTAL  = 24;

  /**
   * A state entry holds the state as an int and the transaction id as a long.
   */
  private static final int ENTRY_STA_STATE  = 0;/* Position in state entry */
  private static final int ENTRY_STA_TXN    = 4;
  private static final int ENTRY_STA_TOTAL  = 12;

  /**
   * An image entry holds the 8-byte image address followed by the image bytes.
   */
  private static final int ENTRY_IMG_ADDR   = 0;/* Position in image entry */
  private static final int ENTRY_IMG_IMAGE  = 8;

  public UndoTransactionLog (final int transactionMode, NavajoFile logFile,
                             final Context context, final int logId,
                             final boolean existingLogFile)
    throws NavajoFileInvalidException, NavajoException
  {
    try {
      this.transactionMode = transactionMode;
      this.cacheSize = context.getInteger (null, KEY_LOG_CACHE_SIZE,
                                           DEFAULT_LOG_CACHE_SIZE);
      this.pageSize =  context.getInteger (null, KEY_LOG_PAGE_SIZE,
                                           DEFAULT_LOG_PAGE_SIZE);
      // Example: cacheSize 8 swaps out 3 pages at a time, and cacheSize 1 swaps out 1.
      swapOutPages = (cacheSize >> 2) + 1;
    }
    catch (ContextException ex) {
      throw new NavajoException ("cannot read log file configuration", ex);
    }

    if (logFile == null && this.transactionMode != MEMORY) {
      throw new
        NavajoException ("invalid log file parameters");
    }
    if (existingLogFile &&
        (this.transactionMode != SYNCFILE &&
         this.transactionMode != WEAKSYNCFILE)) {
      throw new
        NavajoException ("invalid log file parameters");
    }
    // The smallest page is 16 + 24 + 4 = 44 bytes.
    if (pageSize < HEADER_SIZE + ENTRY_HDR_TOTAL + 4 ||
        cacheSize < MIN_LOG_CACHE_SIZE) {
      throw new
        NavajoException ("invalid log file parameters");
    }

    /* in case the log file is real */
    if (this.transactionMode == SYNCFILE ||
        this.transactionMode == WEAKSYNCFILE) {
      // File-backed modes always use a one-page cache, whatever is configured.
      cacheSize = 1;
      swapOutPages = 1;
      try {
        if (existingLogFile) {
          byte[] hdrEntry = new byte [HEADER_SIZE];

          logFile.readAt (hdrEntry, 0);
          int magic = TypeReader.readInt (hdrEntry, 0);
          int mustBeZero = TypeReader.readInt (hdrEntry, 4);
          int id = TypeReader.readInt (hdrEntry, 8);
          // On reopen, the page size stored in the file replaces the configured one.
          pageSize = TypeReader.readInt (hdrEntry, 12);

          if (magic != MAGIC_NUMBER) {
            throw new NavajoFileInvalidException
              ("not a Navajo log file "+logFile.name());
          }
          if (pageSize < 1 || mustBeZero != 0) {
            throw new NavajoFileInvalidException
              ("corrupt log file "+logFile.name());
          }
          if (id != logId) {
            throw new NavajoFileInvalidException
              ("wrong log file "+logFile.name());
          }
        }
        else {
          // A new file gets one page, and its header is flushed before any entry is written.
          logFile.growBy (pageSize);
          byte[] hdrEntry = new byte [HEADER_SIZE];
          TypeWriter.writeInt (MAGIC_NUMBER, hdrEntry, 0);
          TypeWriter.writeInt (0, hdrEntry, 4);
          TypeWriter.writeInt (logId, hdrEntry, 8);
          TypeWriter.writeInt (pageSize, hdrEntry, 12);
          logFile.writeAt (hdrEntry, 0);
          logFile.flush();
        }
      }
      catch (EOFException ex) {
        // A file shorter than the header is reported as an invalid log file.
        throw new NavajoFileInvalidException
          ("broken log file "+logFile.name());
      }
      catch (IOException ex) {
        throw NavajoException.from (ex);
      }
    }

    cache = new DiskPageCache (logFile, pageSize, 300, cacheSize,
                               this.transactionMode == SYNCFILE);
    this.logFile = logFile;
    state = TXN_INACTIVE;

    // A reopened log takes its state, position and timestamp from the file. A new log has no write
    // position until setState(TXN_RUNNING).
    if (existingLogFile) {
      recover();
    }
    else {
      timeStamp = TIME_STAMP_INIT;
    }
  }

  /** Fetches a page from the cache, swapping out pages while the cache
    * is full. */
  private DiskPage _getPage (final int pageId,
                             final boolean createMode)
    throws NavajoException, EOFException {
    try {
      // Retries until the page is obtained. Each full cache swaps out up to swapOutPages pages,
      // and the call fails if there are none.
      synchronized (cache) {
        DiskPage result = null;
        do {
          try {
            result = cache.getPage (pageId, createMode);
          }
          catch (CacheFullException ex) {
            if (transactionMode == MEMORY) {
              throw new NavajoException ("log space out of memory");
            }
            Object[] garbage = cache.swapOutCandidates (swapOutPages);
            if (garbage.length == 0) {
              throw new NavajoException ("log internal problem, unable to swap");
            }
            cache.swapOut (garbage);
            result = null;
          }
        } while (result == null);
        return result;
      }
    }
    catch (EOFException ex) {
      // EOFException is an IOException and would otherwise be wrapped below. recover() relies on
      // seeing it to find the end of the file.
      throw ex;
    }
    catch (IOException ex) {
      throw NavajoException.from (ex);
    }
  }

  /** Calculate ENTRY_HDR_CRC. */
  private int checksum (final long backLink, final int timeStamp,
                        final int type, final int length)
  {
    // The constant makes an all-zero header fail validation, because its checksum is 0xAAAAAAAA,
    // not 0.
    return ((int)(backLink >> 32) ^
            (int)(backLink & 0xFFFFFFFFL) ^
            timeStamp ^ type ^ length ^ 0xAAAAAAAA);
  }

  /** Flush log to disk, if applicable.
    * @param id Ignored.
    * @see com.midaza.rt.backend.navajo.storage.DiskPageCache#flush */
  public void flush (final long id) throws NavajoException {
    // MEMORY and SWAPFILE logs are not flushed.
    if ((transactionMode == SYNCFILE) ||
        (transactionMode == WEAKSYNCFILE)) {
      try {
        cache.flush();
      }
      catch (IOException ex) {
        throw new NavajoException ("cannot flush log", ex);
      }
    }
  }

  /**
   * Errors while releasing the slice are dropped. The log must not be used after this.
   */
  public void free () {
    try {
      unloadCurrentSlice();
    }
    catch (NavajoException ex) {
      /* ignored */
    }
    cache = null;
    logFile = null;
  }

  /**
   * Returns null, not an empty array, when no transaction is active.
   */
  public long[] getActiveTransactions () {
    long[] result = null;

    if (state != TXN_INACTIVE) {
      result = new long[1];
      result[0] = id;
    }
    return result;
  }

  /**
   * Inverse of getPageId() and getPageOffset(). With pageSize 8192, page 2 offset 100 gives 8292,
   * and 8292 gives back page 1 + 8292/8192 = 2, offset 100.
   */
  private long getAddress (final int pageId,
                           final int pageOffset) {
    /* page ids start from 1 */
    return (long)(pageId - 1) * pageSize + pageOffset;
  }

  /** Returns an input stream to read directly from the log. */
  public final InputStream getInputStream()
         throws NavajoException {
    unloadCurrentSlice();
    return cache.getInputStream (false);
  }

  public final int getLogCacheSize () {
    return cacheSize;
  }

  public final int getLogPageSize () {
    return pageSize;
  }

  /** Follows the back links starting at the given entry until an image
    * entry is found and returns its header, or null if there is none.
    * Be sure to unget the returned slice using ungetSlice(). */
  protected Slice getNextImageHeader (long address)
    throws NavajoException {
    // Address 0 lies in the file header and is never an entry, so the first entry's back link of 0
    // ends the walk. Contd entries are never reached, because lastEntry only ever points at state
    // or image entries.
    do {
      Slice header = getPageErrorOnEOF (getPageId (address))
        .getSlice (address, getPageOffset (address), ENTRY_HDR_TOTAL, false);
      if (header.readInt (ENTRY_HDR_TYPE) == ENTRY_IS_IMAGE) {
        return header;
      }
      address = header.readLong (ENTRY_HDR_PREV);
      ungetSlice (header);
    } while (address != 0);
    return null;
  }

  private DiskPage getPage (final int pageId)
    throws NavajoException, EOFException {
    return _getPage (pageId, false);
  }

  /** Like getPage, but throws NavajoException on EOF. */
  private DiskPage getPageErrorOnEOF (final int pageId)
    throws NavajoException {
    try {
      return _getPage (pageId, false);
    }
    catch (EOFException ex) {
      throw new NavajoException ("corrupt log file", ex);
    }
  }

  /** Return the number of the page to which the given address points.
    * Address zero maps to page 1 (which holds the header). */
  private int getPageId (final long address) {
    return 1 + (int)(address / pageSize);
  }

  /** Like getPage, but fetches the page in create mode. */
  private DiskPage getPageIgnoreEOF (final int pageId)
    throws NavajoException {
    try {
      return _getPage (pageId, true);
    }
    catch (EOFException ex) {
      throw new NavajoException ("unexpected EOF was signalled by cache", ex);
    }
  }

  private int getPageOffset (final long address) {
    /* page offsets start from 0 */
    return (int)(address % pageSize);
  }

  /**
   * Any other id reports TXN_INACTIVE.
   */
  public int getState (final long id) {
    return ((id == this.id) ? state : TXN_INACTIVE);
  }

  /** Return a slice containing the "before" data of one image.
    * Be sure to unget this dataslice using ungetSlice() when you no
    * longer need it. */
  protected Slice getUndoDataSlice (final long address,
                                    final int imageSize)
    throws NavajoException {
    return getPageErrorOnEOF (getPageId (address))
      .getSlice (address, getPageOffset (address), imageSize, false);
  }

  /** Returns zero if UNDO list is empty. */
  protected long getUndoHandle (final long id)
    throws NavajoException {
    if (this.id != id || (state != TXN_2PC_ABORTING &&
                     state != TXN_RUNNING)) {
      throw new TransactionInvalidException ("transaction not re-readable");
    }
    unloadCurrentSlice();
    return lastEntry;
  }

  /** Loads currentSlice for the current page, writes an entry header of
    * the given type at pageOffset and returns the position of the entry
    * data within currentSlice.
    *
    * If the remaining space on the page is less than needSize plus two
    * entry headers, a contd entry is written and the entry is placed at
    * the start of the next page. Afterwards pageOffset points behind the
    * entry data. */
  private int loadCurrentSliceAndWriteHeader (final int type,
                                              final int needSize)
    throws NavajoException {
    // recover() only accepts timestamps that rise by exactly one, so running past the int range
    // would end recovery there.
    if (timeStamp >= Integer.MAX_VALUE - 1) {
      throw new NavajoException ("out of timestamps");
    }

    /* Load current slice to this pageId */
    if (currentSlice == null || pageId != getPageId (currentSlice.address())) {
      unloadCurrentSlice();
      currentSlice = getPageIgnoreEOF (pageId)
        .getSlice (getAddress (pageId, 0), 0, pageSize, true);
    }

    /* If this slice can't hold the requested entry, initialize a fresh page
       that holds the contd entry */
    int contdOffset = pageSize - pageOffset;
    // 48 is two entry headers, leaving room for this entry and a later contd header. Example: with
    // 192 bytes left, a state entry (12 + 48) fits, but an image entry needing 208 moves to the
    // next page. An entry is never split, so needSize + 48 must fit on a fresh page.
    if (contdOffset < needSize + 48) {
      Slice slice = currentSlice;
      int offset = pageOffset;
      /* write the contd entry */
      slice.writeInt (offset +  ENTRY_HDR_CRC, checksum (0, ++timeStamp, ENTRY_IS_CONTD, 0));
      // Contd entries carry back link 0 and length 0 and are not part of the back-link chain.
      slice.writeLong (offset +  ENTRY_HDR_PREV, 0L);
      slice.writeInt (offset +  ENTRY_HDR_TIMEST, timeStamp);
      slice.writeInt (offset +  ENTRY_HDR_TYPE, ENTRY_IS_CONTD);
      slice.writeInt (offset +  ENTRY_HDR_DATASZ, 0);
      /* get the slice for the new page */
      pageId++;
      pageOffset = 0;
      // The old page's slice is released before the next page is requested.
      ungetSlice (currentSlice);
      currentSlice = getPageIgnoreEOF (pageId)
        .getSlice (getAddress (pageId, 0), 0, pageSize, true);
    }

    /* write the requested entry */
    Slice slice = currentSlice;
    int offset = pageOffset;
    slice.writeInt (offset +  ENTRY_HDR_CRC, checksum (lastEntry, ++timeStamp, type, needSize));
    slice.writeInt (offset +  ENTRY_HDR_TIMEST, timeStamp);
    slice.writeLong (offset +  ENTRY_HDR_PREV, lastEntry);
    slice.writeInt (offset +  ENTRY_HDR_TYPE, type);
    slice.writeInt (offset +  ENTRY_HDR_DATASZ, needSize);

    /* remember the data position for return, and increment for next */
    int position = pageOffset + ENTRY_HDR_TOTAL;
    // The next entry's back link will point here.
    lastEntry = getAddress (pageId, offset);
    pageOffset = position + needSize;
    return position;
  }

  /** Stores the old image of a slice. */
  public void putBeforeImage (final long id, final Slice image)
    throws NavajoException {
    if (id != this.id || state != TXN_RUNNING) {
      throw new TransactionInvalidException ("transaction not running");
    }

    // The 8 extra bytes hold the image address in front of the image.
    int offset = loadCurrentSliceAndWriteHeader (ENTRY_IS_IMAGE, image.size()+8);

    /* write the image data */
    currentSlice.writeLong (offset + ENTRY_IMG_ADDR, image.address());
    currentSlice.copyData (offset + ENTRY_IMG_IMAGE,
                           image, 0, image.size());
  }

  /** Reads the entries of the log file up to the first invalid one and
    * restores the transaction state, the last entry and the write
    * position from them. */
  private void recover() throws NavajoException {
    // Scans forward from the first entry. The first entry may have any timestamp, and each later
    // one must be exactly one higher. Old entries beyond the last write fail this check and end
    // the scan.
    boolean ok = true;
    int pageId = 1;
    long lastEntry = 0;
    int offset = HEADER_SIZE;
    boolean loadPage = true;
    DiskPage page = null;
    int timeStamp = TIME_STAMP_INIT;
    boolean first = true;
    try {
      while (ok) {
        if (loadPage) {
          page = getPage (pageId);
          loadPage = false;
        }

        /* read an entry header */
        int crc, entryTimeStamp, type, size;
        long backLink;
        long address = getAddress (pageId, offset);
        Slice header = page.getSlice
          (address, offset, ENTRY_HDR_TOTAL, false);
        crc =      header.readInt  (ENTRY_HDR_CRC);
        backLink = header.readLong (ENTRY_HDR_PREV);
        entryTimeStamp = header.readInt  (ENTRY_HDR_TIMEST);
        type =     header.readInt  (ENTRY_HDR_TYPE);
        size =     header.readInt  (ENTRY_HDR_DATASZ);
        page.ungetSlice (header);

        /* validate it, if not break out of the loop */
        if (crc != checksum (backLink, entryTimeStamp, type, size)
            || (entryTimeStamp != timeStamp + 1 && !first)) {
          // An invalid first entry leaves an empty log: page 1, offset HEADER_SIZE, lastEntry 0.
          ok = false;
          break;
        }
        timeStamp = entryTimeStamp;
        first=false;

        /* if this is a state entry, read state data */
        if (type == ENTRY_IS_STATE) {
          Slice datum = page.getSlice
            (0, offset + ENTRY_HDR_TOTAL, ENTRY_STA_TOTAL, false);
          state = datum.readInt  (ENTRY_STA_STATE);
          id =    datum.readLong (ENTRY_STA_TXN);
          page.ungetSlice (datum);
        }

        /* now identify the entry type and advance */
        switch (type) {
        case ENTRY_IS_STATE:
        case ENTRY_IS_IMAGE:
          // Only state and image entries become lastEntry. An entry of any other type is not
          // advanced past, so rereading it fails the timestamp check.
          lastEntry = address;
          offset += ENTRY_HDR_TOTAL + size;
          break;
        case ENTRY_IS_CONTD:
          /* goto next page */
          pageId++;
          offset = 0;
          loadPage = true;
          break;
        }
      }
    }
    catch (EOFException ex) {
      // end of the log file reached
    }

    // remember where we are
    this.pageId = pageId;
    this.pageOffset = offset;
    this.lastEntry = lastEntry;
    this.timeStamp = timeStamp;
  }

  public void setFile (NavajoFile other) {
    this.logFile = other;
    cache.setFile (other);
  }

  /** Records a state change of the given transaction in the log. */
  public void setState (final long id, final int newState)
    throws NavajoException {
    // Allowed transitions: INACTIVE to RUNNING, RUNNING to PREPARED or INACTIVE, PREPARED to
    // ABORTING or COMMITTED, ABORTING to ABORTED, and COMMITTED or ABORTED to INACTIVE. Every
    // other transition throws before anything is written.
    switch (newState) {
    case TXN_INACTIVE:
      if (this.id == id &&
          (state == TXN_RUNNING ||
           state == TXN_2PC_COMMITTED ||
           state == TXN_2PC_ABORTED)) {
        // Writing restarts at the beginning of page 1, and the timestamps keep rising.
        pageId = 1;
        pageOffset = HEADER_SIZE;
        lastEntry = 0;
      }
      else {
        throw new TransactionInvalidException
          ("transaction not terminated or running");
      }
      break;
    case TXN_RUNNING:
      if (state != TXN_INACTIVE) {
        throw new TransactionInvalidException ("only one transaction allowed");
      }
      this.id = id;
      pageId = 1;
      pageOffset = HEADER_SIZE;
      lastEntry = 0;
      break;
    case TXN_2PC_PREPARED:
      if (this.id != id || state != TXN_RUNNING) {
        throw new TransactionInvalidException ("transaction not running");
      }
      break;
    case TXN_2PC_ABORTING:
      if (this.id != id || state != TXN_2PC_PREPARED) {
        throw new TransactionInvalidException ("transaction not prepared");
      }
      break;
    case TXN_2PC_COMMITTED:
      if (this.id != id || state != TXN_2PC_PREPARED) {
        throw new TransactionInvalidException ("transaction not prepared");
      }
      break;
    case TXN_2PC_ABORTED:
      if (this.id != id || state != TXN_2PC_ABORTING) {
        throw new TransactionInvalidException ("transaction not aborting");
      }
      break;
    default:
      throw new IllegalArgumentException ("illegal state transfer");
    }

    /* now write the entry if this is OK */
    int offset = loadCurrentSliceAndWriteHeader (ENTRY_IS_STATE, ENTRY_STA_TOTAL);
    currentSlice.writeInt (offset + ENTRY_STA_STATE, newState);
    currentSlice.writeLong (offset + ENTRY_STA_TXN, id);
    // Every state except RUNNING is flushed before it takes effect, which covers the abort case
    // described above.
    if (newState != TXN_RUNNING) {
      flush (id);
    }
    // Set last, so a failed write or flush leaves the previous state in place.
    state = newState;
  }

  /** Use to unget slices returned by methods of this class, as this class
    * returns slice objects of the underlying DiskPageCache, which must not be
    * accessed directly! */
  protected void ungetSlice (final Slice slice)
    throws NavajoException {
    // The page is found from the slice's address, so the slice must have come from this log's
    // cache.
    getPageErrorOnEOF (getPageId (slice.address()))
      .ungetSlice (slice);
  }

  /** Releases the current slice, if any. */
  private void unloadCurrentSlice () throws NavajoException {
    if (currentSlice != null) {
      ungetSlice (currentSlice);
      currentSlice = null;
    }
  }
}
