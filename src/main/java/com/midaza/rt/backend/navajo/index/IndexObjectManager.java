/*
 * Caches index objects by disk record id and moves them between the cache and the RecordManager.
 * getObj returns a cached object, or reads the record, picks the class from its record type and
 * caches the result. markModified and saveObject track dirty objects, which are written on
 * eviction, flush or clear. Before each insertion, checkCache evicts objects once the dirty or
 * clean count would pass maxnum, writing dirty ones first. dirtynum changes only through setDirty
 * and setClean.
 */
package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.backend.Record;
import com.midaza.rt.backend.navajo.backend.RecordManager;
import com.midaza.rt.util.cache.Cache;
import com.midaza.rt.util.cache.CacheException;

import java.io.IOException;
import java.util.Iterator;

/** used internally/manages disk reads for indices */
class IndexObjectManager implements IndexConstants
{

  private transient int maxnum;
  /**
   * Minimum batch size for eviction: maxnum 100 gives 26.
   */
  private transient int swapOuts;
  private transient int numInCache;
  private transient int dirtynum;
  private transient RecordManager fileMgr;
  private transient Cache cache;

  protected IndexObjectManager(RecordManager fileMgr, int maxnum)
  {
    // At least 2 objects are allowed; the cache itself is sized 10 above this limit.
    if (maxnum < 2)
      maxnum = 2;
    this.maxnum = maxnum;
    swapOuts = maxnum / 4 + 1;
    cache = new Cache(this.maxnum + 10);
    numInCache = 0;
    dirtynum = 0;
    this.fileMgr = fileMgr;
  }

  private final void _eraseObject(long txId, IndexObject arec)
      throws NavajoException
  {
    // An object never given a record id has nothing on disk to remove.
    if (arec.getDiskId() != 0)
      fileMgr.removeRecord(txId, arec.getDiskId());
    setClean(arec);
    arec.setDiskId(0);
  }

  private final IndexObject _getObject(long txId, BTree tree, int adId)
      throws NavajoException, NavajoFatalErrorException
  {
    Record drec = null;
    IndexObject arec = null;
    try
    {
      drec = fileMgr.getRecord(txId, adId, false);
      if (drec == null)
        throw new IndexException("no index object");
      int type = drec.getType();
      switch (type)
      {
        case IndexDictionary.DISK_TYPE:
          arec = new IndexDictionary(adId);
          break;
        // Record type 72 is read as a node of the given tree.
        case 72: // B-tree node
          arec = new BTObject(tree, adId, 0, 0);
          break;
        default:
          throw new IndexException("unknown index object type: " + type);
      }
      DataInputStream din = drec.getDataInput(txId);
      try
      {
        arec.readIn(din);
      }
      finally
      {
        din.close();
      }
    }
    catch (NavajoFatalErrorException fe)
    {
      // Before rethrowing, the error is tagged with the class being read and, when a tree is
      // known, its index id and name; adId is reused for that id.
      if (tree != null)
        adId = tree.getIndexId();
      else
        adId = -1;
      fe.setProperty(
          "className", arec != null ?
          ((Object)(arec.getClass().getName())).toString() : null);
      if (adId >= 0)
      {
        fe.setProperty("indexId", new Integer(adId).toString());
        fe.setProperty("indexName", tree.getIndex().getIndexName(adId));
      }
      throw fe;
    }
    catch (IOException e)
    {
      throw IndexException.from(e);
    }
    return arec;
  }

  private final void _saveObject(long txId, IndexObject arec)
      throws NavajoException
  {
    try
    {
      DataOutputStream dos = null;
      // An object without a record id only has one allocated here and is not written; a second
      // call writes its data.
      if (arec.getDiskId() == 0)
      {
        arec.setDiskId(fileMgr.createRecordId(txId));
        return;
      }
      Record drec = fileMgr.getRecord(txId, arec.getDiskId(), true);
      dos = drec.getDataOutput(txId, arec.getDiskType());
      try
      {
        arec.writeOut(dos);
      }
      finally
      {
        dos.close();
      }
      setClean(arec);
    }
    catch (IOException e)
    {
      throw IndexException.from(e);
    }
  }

  private final void add2Cache(long txId, IndexObject arec)
      throws NavajoException
  {
    checkCache(txId, (short)1);
    try
    {
      cache.put(arec.getDiskId(), arec);
      numInCache++;
    }
    catch (CacheException e) {}
    finally
    {
      // Runs even when put fails; in that case numInCache stays unchanged.
      arec.touch();
    }
  }

  private final void checkCache(long txId, short nCount)
      throws NavajoException
  {
    // Example with maxnum 100 and swapOuts 26: 120 cached and 10 dirty, with nCount 1, gives 10 +
    // 1 ≤ 100 but 110 + 1 > 100, so n = 120 - 10 - 100 = 10, plus max(26, 1), for 36 candidates.
    if (dirtynum + nCount > maxnum || numInCache - dirtynum + nCount > maxnum)
    {
      int n = numInCache - dirtynum - maxnum;
      if (n <= 0)
        n = 0;
      n += swapOuts > nCount ? swapOuts : nCount;
      Object arr[] = cache.swapOutCandidates(n);
      // Candidates are walked from the end of the returned array.
      for (int i = arr.length - 1; i >= 0; i--)
      {
        IndexObject r = (IndexObject)arr[i];
        if (r.isDirty())
        {
          _saveObject(txId, r);
          deleteFromCache(r);
        }
        else
        {
          deleteFromCache(r);
        }
      }
    }
  }

  protected final synchronized void clear(long txId, boolean forEachTx)
      throws NavajoException
  {
    // Per-call mode writes and evicts each removable object; a dirty one goes through saveObject,
    // whose immediate save with saveIntoCache also removes it from the cache. Objects that are not
    // removable, such as the dictionary, stay cached.
    if (!forEachTx)
    {
      IndexObject arec;
      for (Iterator iter = cache.iterator(); iter.hasNext(); )
      {
        arec = (IndexObject)iter.next();
        if (arec.isRemoveable())
        {
          if (arec.isDirty())
            saveObject(txId, arec, true, true);
          else
            deleteFromCache(arec);
        }
      }

    }
    else
    {
      // Drops the whole cache without writing dirty objects and resets both counters.
      cache.clear();
      numInCache = 0;
      dirtynum = 0;
    }
  }

  protected final void deinit()
      throws NavajoException
  {
    // Dirty cached objects are discarded unwritten.
    clear(0L, true);
    cache = null;
    fileMgr = null;
  }

  protected final synchronized void deleteFromCache(IndexObject arec)
  {
    setClean(arec);
    // Objects without a record id stay in the cache, but their dirty flag is still cleared.
    if (arec.getDiskId() != 0)
    {
      arec.setUnCached();
      try
      {
        cache.remove(arec.getDiskId());
        numInCache--;
      }
      catch (CacheException e) {}
    }
  }

  protected final synchronized void eraseObject(long txId, IndexObject arec)
      throws NavajoException
  {
    try
    {
      if (arec.isCached())
        deleteFromCache(arec);
    }
    finally
    {
      // The disk record is removed even if removal from the cache throws.
      _eraseObject(txId, arec);
    }
  }

  public final synchronized int flush(long txId)
      throws NavajoException
  {
    int olddirtynum = dirtynum;
    int numSaved = 0;
    if (dirtynum > 0)
    {
      boolean showInfo = false;
      long startTime = 0L;
      if (showInfo)
        startTime = System.currentTimeMillis();
      IndexObject arec;
      for (Iterator iter = cache.iterator(); iter.hasNext(); )
      {
        arec = (IndexObject)iter.next();
        if (arec.isDirty())
        {
          _saveObject(txId, arec);
          numSaved++;
        }
      }

      if (showInfo)
      {
        long stopTime = System.currentTimeMillis();
        System.out.println("time to flush " + numSaved + " records : " + (stopTime - startTime) + " " + "ms");
      }
    }
    // Throws if the number saved differs from the dirty count at entry or any object is still
    // dirty, because the counter and the cache then disagree.
    if (olddirtynum != numSaved || dirtynum != 0)
      throw new NavajoException("IndexCache old dirty:" + olddirtynum + ", flushed:" + numSaved + ", new dirty:" + dirtynum);
    return numSaved;
  }

  protected final RecordManager getFileMgr()
  {
    return fileMgr;
  }

  public final int getIndexCacheSize()
  {
    return maxnum;
  }

  protected final synchronized IndexObject getObj(
      long txId, BTree tree, int adId)
      throws NavajoException, NavajoFatalErrorException
  {
    IndexObject arec = null;
    arec = (IndexObject)cache.get(adId);
    if (arec != null)
    {
      arec.touch();
    }
    else
    {
      arec = _getObject(txId, tree, adId);
      add2Cache(txId, arec);
    }
    return arec;
  }

  protected final synchronized void markModified(long txId, IndexObject arec)
      throws NavajoException
  {
    setDirty(arec);
    if (arec.isCached())
      arec.touch();
    else
      add2Cache(txId, arec);
  }

  protected final synchronized void saveObject(
      long txId, IndexObject arec, boolean saveImmediately, boolean saveIntoCache)
      throws NavajoException
  {
    // A new object first gets a record id from _saveObject. Only a second call writes its data, so
    // with saveImmediately false it is just marked dirty and cached under the new id.
    boolean now = arec.getDiskId() == 0;
    if (now)
      _saveObject(txId, arec);
    if (saveImmediately)
    {
      _saveObject(txId, arec);
      if (saveIntoCache && arec.isCached())
        deleteFromCache(arec);
    }
    else
    {
      markModified(txId, arec);
    }
  }

  private final void setClean(IndexObject arec)
  {
    // The counter drops only when the flag actually changes, so cleaning a clean object twice
    // cannot lower it.
    if (arec.isDirty())
    {
      arec.setClean();
      if (!arec.isDirty())
        dirtynum--;
    }
  }

  private final void setDirty(IndexObject arec)
  {
    if (!arec.isDirty())
    {
      arec.setDirty();
      dirtynum++;
    }
  }
}
