/*
 * Puts a fixed-size first-in-first-out cache in front of another GenericObjectList, so repeated
 * reads of recent rows skip the backing list.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.metadata.ClassMetaData;

import java.util.HashMap;
import java.util.Map;

public class CachingObjectList implements GenericObjectList
{
  private GenericObjectList backingList;

  private Map cache;
  private int cacheSize;
  /**
   * Ring of cached positions in insertion order. fifoIndex is the next slot to fill and, once
   * fifoRemove is set after the first full turn, also the oldest entry to evict.
   */
  private int[] fifoList;
  private int fifoIndex;
  private boolean fifoRemove;

  public CachingObjectList(GenericObjectList backingList, int cacheSize) {
    this.backingList = backingList;
    this.cacheSize = cacheSize;
    cache = new HashMap(cacheSize + 1, (float) 1.0);
    fifoList = new int[cacheSize];
  }

  public void clear() {
    fifoList = new int[cacheSize];
    fifoIndex = 0;
    fifoRemove = false;
    cache.clear();
  }

  public ClassMetaData getGenericClass() {
    return backingList.getGenericClass();
  }

  public Object getObjectAt(int position) {
    Integer key = new Integer(position);
    Object ret = cache.get(key);
    if (ret == null) {
      ret = backingList.getObjectAt(position);
      // With cacheSize 2, reading rows 5, 7 and 9 evicts row 5 when row 9 is stored.
      if (fifoRemove) {
        cache.remove(new Integer(fifoList[fifoIndex]));
      }
      cache.put(key, ret);
      fifoList[fifoIndex] = position;
      fifoIndex++;
      if (fifoIndex == fifoList.length) {
        fifoIndex = 0;
        fifoRemove = true;
      }
    }
    return ret;
  }

  public int getSize() {
    return backingList.getSize();
  }
}
