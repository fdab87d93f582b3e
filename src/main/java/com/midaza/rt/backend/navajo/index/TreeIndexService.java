package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.backend.Record;
import com.midaza.rt.backend.navajo.backend.RecordManager;

import java.io.IOException;
import java.util.Set;

/**
 * This class provides methods to manage search trees
 */
public class TreeIndexService {
  // infos to be stored in the META-record of the index

  /** storage type of indices within an index file */
  public static final int DISK_TYPE = 70;

  /**
   * create writes this value and DISK_MAGIC into the header, and open rejects a file where either
   * differs with "wrong index header".
   */
  private static final int DISK_VERSION = 1; // version 1

  private static final int DISK_MAGIC = 182323934;

  /** handler to manage the persistent objects of the disk */
  private transient IndexObjectManager objMgr;

  /** disk id of the dictionary */
  private int dictId;

  /** dictionary of the search trees */
  private transient IndexDictionary dict;

  /**
   * Standard constructor.
   * The tree index have to be initialized by {@link #open open} or {@link #create create}
   */
  public TreeIndexService(RecordManager rm, int treeCacheSize) {
    super();
    objMgr = new IndexObjectManager(rm, treeCacheSize);
    dictId = 0;
    dict = null;
  }

  /**
   * Does nothing before open or create has set the dictionary.
   */
  protected final void changed(long transId) throws NavajoException {
    if (dict != null)
      objMgr.markModified(transId, dict);
  }

  /**
   * Close the handler of the tree index
   */
  public final void close() throws NavajoException {
    // Both fields are null afterwards; only getIndexCacheSize still answers, returning 0.
    objMgr.deinit();
    objMgr = null;
    dict.deinit(null);
    dict = null;
  }

  /**
   * Create a new tree index
   */
  public final void create(long transId) throws NavajoException {
    // Master record 0 holds the header in this order: magic, version, dictionary disk id. open
    // reads it back in the same order.
    Record masterRecord =
      objMgr.getFileMgr().createMasterRecord(transId, 0);
    dict = new IndexDictionary();
    // The dictionary is saved before the header is written, so getDiskId has an id to store.
    objMgr.saveObject(transId, dict, false, false);
    dictId = dict.getDiskId();
    try {
      DataOutputStream out = masterRecord.getDataOutput(transId, DISK_TYPE);
      out.writeInt(DISK_MAGIC);
      out.writeInt(DISK_VERSION);
      out.writeInt(dictId);
      out.close();
    } catch (IOException e) {
      throw IndexException.from(e);
    }
  }

  /**
   * Create a new search tree-entry in the index
   * 
   * @param name name of the search tree
   * @param fields the indexed fields
   * @param order order of the tree
   * @param flags tree options
   * @param keyLen key length
   * @param dupLimit duplicate limit
   * @throws NavajoException
   * @return index-object
   */
  public final BTree createTree(long transId,
    String name,
    int[] fields,
    int order,
    int flags,
    int keyLen,
    int dupLimit)
    throws NavajoException {
    BTree t = dict.createTree(transId, this, name, fields, order, flags, keyLen, dupLimit);
    // createTree changed the dictionary, so it is saved again within the same transaction.
    objMgr.saveObject(transId, dict, false, false);
    return t;
  }

  /**
   * mark modified objects as undo with the file manager
   */
  public final void execute(long transId) throws NavajoException, NavajoFatalErrorException {
    // timing is a constant false, so the timing code never runs.
    final boolean timing = false;
    long start = 0;
    if (timing)
      start = System.currentTimeMillis();

    dict.execute(transId);

    if (timing) {
      long stop = System.currentTimeMillis();
      System.out.println("time to execute : " + (stop - start) + " ms");
    }
  }

  /**
   * Flush the modified index objects
   */
  public final int flush(long transId) throws NavajoException {
    return objMgr.flush(transId);
  }

  /**
   * Returns the actual number of the index-buffer pages in use
   */
  public final int getIndexCacheSize() {
    return objMgr == null ? 0 : objMgr.getIndexCacheSize();
  }

  /**
   * Return the name of the index
   *
   * @param index  index number
   * @return the name of name of the index
   */
  public final String getIndexName(int index) {
    return dict.getIndexName(index);
  }

  /**
   * Get a set of all index names. The set is derived from an actual
   * dictionary and therefore never cloned.
   *
   * @return the index names
   */
  public final Set getIndexNames() {
    return dict.getIndexNames();
  }

  protected IndexObjectManager getIndexObjectManager() {
    return objMgr;
  }

  /**
   * Open a tree index in the file
   */
  public final void open(long transId) throws NavajoException, NavajoFatalErrorException {

    Record masterRecord = objMgr.getFileMgr().getMasterRecord(transId, 0, false);
    if (masterRecord != null) {
      try {
        DataInputStream in = masterRecord.getDataInput(transId);
        int dictMagic = in.readInt();
        int dictVersion = in.readInt();
        if (dictMagic != DISK_MAGIC || dictVersion != DISK_VERSION)
          throw new IndexException("wrong index header");
        dictId = in.readInt();
        in.close();
        dict = (IndexDictionary)objMgr.getObj(transId, null, dictId);
      } catch (NavajoFatalErrorException e) {
        throw e;
      } catch (IOException e) {
        throw IndexException.from(e);
      }
    } else {
      throw new IndexException("no index header");
    }
  }

  /**
   * Open or initialize a tree in the file
   * 
   * 
   * @throws NavajoException
   */
  public final BTree openTree(long transId, String name) throws NavajoException {
    return dict.openTree(transId, this, name);
  }

  /**
   * Mark an index for deletion because of a drop-index statement
   * 
   * @param name
   * @throws NavajoException
   */
  public final boolean removeIndex(long transId, final String name)
    throws NavajoException, NavajoFatalErrorException {
    boolean result = dict.removeIndex(transId, this, name);
    // The dictionary is saved only when an index was actually marked.
    if (result)
      objMgr.saveObject(transId, dict, false, false);
    return result;
  }

  /**
   * Clears the object manager, then fetches the dictionary again by the disk id kept from open or
   * create. The previous instance is passed to restart.
   */
  public final void restart(long transId) throws NavajoException, NavajoFatalErrorException {
    objMgr.clear(transId, true);
    IndexDictionary oldDict = dict;
    dict = (IndexDictionary)objMgr.getObj(transId, null, dictId);
    dict.restart(oldDict);
  }
}
