/*
 * Exposes the stored objects of one class as a row-indexed list by walking a single extent
 * iterator. getObjectAt maps the row, reversing it in descending mode, and positionExtentTo
 * advances by the distance from the last position instead of restarting; the last object read is
 * kept. The inner TxIndependentExtent runs each iterator operation while holding the DBService's
 * monitor and rebuilds the extent once the persistence manager is closed. setIndex switches to an
 * index-ordered iterator and resets the position.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.jdo.Extents;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.util.Iterator;

import javax.jdo.Extent;
import javax.jdo.JDOUserException;

public class ExtentObjectList implements GenericObjectList, DBServiceRetriever
{
  public static final String UNSUPPORTED_CLASS_NAME = "Unsupported Class";
  private TxIndependentExtent txnExtent;
  /**
   * -1 means the iterator has not been placed yet, so the next positioning resets it first.
   */
  private int lastPosition;
  private Object lastObject;
  private ClassMetaData genericClass;
  private DBServiceRetriever myDBServiceRetriever;
  private String className;

  private String index = null;
  private boolean descendingMode;

  public ExtentObjectList(String className, DBServiceRetriever myDBServiceRetriever) {
    this.myDBServiceRetriever = myDBServiceRetriever;
    this.className = className;
    this.genericClass = GenericSupport.getGenericClass(getDBService().getPersistenceManager(), className);
    txnExtent = new TxIndependentExtent(className);
    lastPosition = -1;
  }

  public String getClassName() {
    return this.className;
  }

  public DBService getDBService() {
    return myDBServiceRetriever.getDBService();
  }

  public boolean getDescendingMode() {
    return descendingMode;
  }

  public ClassMetaData getGenericClass() {
    return genericClass;
  }

  /**
   * Provides the current index setting.
   *
   * @return  The name of the index for which this Extent was created, or
   *          <code>null</code> if this Extent wasn't created with an index.
   */
  public String getIndex() {
    return index;
  }

  public synchronized Object getObjectAt(int position) {
    Object ret;
    // In descending mode, with size 10, row 0 maps to 9 and row 9 maps to 0.
    if (descendingMode) position = (getSize()-position-1);
    if (lastPosition != position) {
      positionExtentTo(position);
      try {
        ret = txnExtent.current();
        String clsName = ret.getClass().getName();
        if (clsName.equals("com.midaza.odmg.adapter.poet.Name")) {
        }
      } catch (JDOUserException e) {
      System.err.println(
        "ExtentObjectList.getObjectAt() error");
        // On JDOUserException a placeholder instance of the "Unsupported Class" generic class
        // takes the row's place.
        ret = GenericSupport.newInstance(null, UNSUPPORTED_CLASS_NAME);
      }
      lastObject = ret;
    } else {
      ret = lastObject;
    }
    return ret;
  }

  public int getPosition() {
    return lastPosition;
  }

  public int getSize() {
    int ret = txnExtent.size();
    // A size of -1 from the extent counts as empty.
    ret = ret == -1 ? 0 : ret;
    return ret;
  }

  synchronized void positionExtentTo(int pos) {
    if (lastPosition == pos) return;
    if (lastPosition < 0) {
      txnExtent.reset();
      txnExtent.advance(pos);
    } else {
      // Moves relative to the current place, so going from 4 to 7 advances by 3.
      txnExtent.advance(pos-lastPosition);
    }
    lastPosition = pos;
  }

  public void setIndex(String index) {
    txnExtent.setIndex(index);
    this.index = index;
    // Clearing the kept object and position forces the next read to reset the new iterator.
    lastObject = null;
    lastPosition = -1;
  }

  public void setIndex(String index, boolean ascending) {
    setIndex(index);
    this.descendingMode = !ascending;
  }

  private class TxIndependentExtent {
    private Iterator extentIterator;
    private Extent myExtent;
    private int extentSize;
    public TxIndependentExtent(String className) {
      myExtent = createExtent(className);
      extentIterator = myExtent.iterator();
      // The size is counted once, when the extent is built, and is not refreshed afterwards.
      extentSize = Extents.size(myExtent);
    }

    public void advance(int n) {
      synchronized(getDBService()) {
        checkTxAlive();
        Extents.advance(extentIterator, n);
      }
    }

    private final void checkTxAlive() {
      // recreate the extent and its iterator once the persistence manager has been closed
      if (getDBService().getPersistenceManager().isClosed()) {
        myExtent = createExtent(className);
        extentIterator = index != null ? Extents.iterator(myExtent, index) : myExtent.iterator();
        // The rebuilt iterator is moved back to lastPosition, so the next relative advance still
        // lands on the intended row.
        if (lastPosition > 0) Extents.advance(extentIterator, lastPosition);
      }
    }

    private Extent createExtent(String className) {
      return ((LocalPersistenceManager)getDBService().getPersistenceManager()).getExtent(className, true);
    }

    public Object current() {
      Object ret;
      synchronized(getDBService()) {
        checkTxAlive();
        ret = Extents.current(extentIterator);
      }
      return ret;
    }

    public void reset() {
      synchronized(getDBService()) {
        checkTxAlive();
        Extents.reset(extentIterator);
      }
    }

    public void setIndex(String index) {
      synchronized(getDBService()) {
        checkTxAlive();
        myExtent.close(extentIterator);
        extentIterator = Extents.iterator(myExtent, index);
      }
    }

    public int size() {
      return extentSize;
    }
  }
}
