/*
 * Iterates over the stored instances of one persistent class through an IndexWalker, which is
 * either the system walker over class ids or a walker over a named user B-tree index. A cursor is
 * kept in status together with the loaded object at that position. Each public cursor step checks
 * for a transaction, wraps the backend work in the database's beginRead/endRead, and turns backend
 * exceptions into the persistence manager's runtime or fatal errors. The walker is created lazily
 * by getWalker, which installs the system index, and setIndex replaces it and then calls reset so
 * the cursor sits on the first entry. selectKey and selectRange build a second walker over the
 * same tree and return a SelectRangeResult, whose RangeWalker keeps its own cursor between a lower
 * and an upper key and can skip composite keys that fail a wildcard match.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTKeyComp;
import com.midaza.rt.backend.navajo.index.BTKeyDouble;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTKeyIntX2;
import com.midaza.rt.backend.navajo.index.BTKeyLong;
import com.midaza.rt.backend.navajo.index.BTKeySpecial;
import com.midaza.rt.backend.navajo.index.BTKeyString;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IndexConstants;
import com.midaza.rt.backend.navajo.index.IndexException;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

/**
 * Cursor state lives in status and _current; the nested range iterator repeats the same state
 * machine with its own copies, so the extent's cursor and any open range iterator never move each
 * other.
 */
final class NavajoExtent extends com.midaza.rt.db.LocalExtent {

  /**
   * Cursor states: POS_VALID means the walker sits on an entry, POS_OVERFLOW means past the last
   * entry, and POS_UNDERFLOW means before the first. A forward step from underflow restarts at
   * first(), and a backward step from overflow restarts at last().
   */
  final static int POS_VALID = 0;
  final static int POS_OVERFLOW = 1;
  final static int POS_UNDERFLOW = -1;

  /**
   * Starts at 0, which equals POS_VALID; the first getWalker call runs setIndex, which ends in
   * reset and sets status from the result of first().
   */
  private int status; // position marker

  /**
   * Cleared by setSystemIndex and set by setUserIndex; selectKey and selectRange refuse to run
   * while it is false.
   */
  private boolean indexSupportsRangeQueries = true;

  /**
   * Single reusable reference: the user walker writes each current entry into it and the system
   * walker receives it at construction, so every current() call overwrites the previous result.
   */
  final com.midaza.rt.db.LookupReference _ref = new com.midaza.rt.db.LookupReference();

  private IndexWalker walker;
  /**
   * Also read by the nested range classes for the transaction, object lookup and the exception
   * factory.
   */
  LocalPersistenceManager pcManager;
  /**
   * Object (or Long oid) at the cursor, null when the cursor is off the index; hasNext reports
   * exactly whether it is non-null.
   */
  private Object _current; // current object found
  private NavajoClass clazz;
  /**
   * Null while the system index is active; setUniqueIndex needs it to be non-null.
   */
  private NavajoIndexDescription indexDesc = null; // currentIndex
  /**
   * When true, extractCurrentFromIndex yields the entry's oid as a Long instead of loading the
   * object.
   */
  private boolean isOidIterator = false;

  NavajoExtent(LocalPersistenceManager pcManager, String className, boolean subclasses) {
    super(pcManager, className, subclasses);
    this.pcManager = pcManager;
    // The class lookup runs inside the database read section, and finally releases it even when
    // the lookup throws.
    beginRead();
    try {
      clazz = ((NavajoClassManager) pcManager.getClassManager()).getMostRecentDatabaseClass(getClassName());
    } catch (RuntimeException e) {
      throw pcManager.exception().runtime(
        "class '"+getClassName()+"' not found or not persistence-capable or index error",
        e);
    } finally {
      endRead();
    }
  }

  /**
   * Moves the cursor num entries forward, then loads the entry under it. For example, with three
   * entries and the cursor on the first, advance(2) lands on the third. advance(3) steps to the
   * third and then fails the last step, ending in overflow with _current null. advance(4) throws
   * NoSuchElementException on its fourth step.
   */
  public final void advance(int num) {
    if (num < 0) {
      previous(-num);
    }
    if (num == 0) {
      return; // no-op
    }
    check();
    beginRead();
    try {
      final IndexWalker walker = getWalker();
      for (int j = 0; j < num; j++) {
        switch (status) {
          case POS_VALID:
            if (!walker.advance()) {
              status = POS_OVERFLOW;
            }
          break;
          case POS_UNDERFLOW:
            // From before the start, a forward step lands on the first entry, or past the end if
            // the index is empty.
            if (walker.first()) {
              status = POS_VALID;
            } else {
              status = POS_OVERFLOW;
            }
          break;
          case POS_OVERFLOW:
            // Stepping beyond the end is an error; _current is cleared first so hasNext reports
            // false afterwards.
            _current = null;
            throw new NoSuchElementException();
        }
      }
      // Called once after the loop, so only the final position is loaded from the store.
      extractCurrentFromIndex();
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
  }

  private void beginRead() {
    ((NavajoDatabase) pcManager.getDatabase()).beginRead();
  }

  /**
   * Each cursor operation calls this before touching the index, because walkers read the
   * transaction's xid on every move.
   */
  private final void check() {
    if (pcManager == null || pcManager.getTransaction() == null) {
      throw pcManager.exception().noActiveTransaction();
    }
  }

  /**
   * Compares the type id the tree declares for key component i with the id expected for the Java
   * value, and rejects the key on a mismatch.
   */
  private final void checkKey(BTree tree, int i, int expectedKeyType) {
    final int keyType = tree.getTypeIds()[i];
    if (keyType != expectedKeyType) {
      throw pcManager.exception().runtime("key type mismatch");
    }
  }

  /**
   * Wraps one iterator of the tree in an IndexWalker. A null tree gives a walker whose moves all
   * return false and whose size is 0. Every move reads the transaction's xid at call time rather
   * than at creation.
   */
  private IndexWalker createUserIndexWalker(BTree tree, final boolean hasUniqueKeys) throws NavajoException {
    final IterData iter = tree == null ? null : tree.createIter();
    return new IndexWalker() {

      public boolean advance() throws NavajoException, NavajoFatalErrorException {
        final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
        return iter == null ? false : iter.getTree().next(tx.getXid(), iter, 0);
      }

      public LookupReference current() throws NavajoException {
        if (iter != null) {
          // User index entries carry a BTKeyIntX2: its value becomes the reference's id and its
          // additional value the class id, both written into the shared _ref.
          final BTKeyIntX2 userData = (BTKeyIntX2) iter.getUserData();
          if (userData != null) {
            _ref._pt_assign(0, userData.getValue(), (short) 0);
            _ref._pt_setClassId(userData.getAdditionalValue());
            return _ref;
          }
        }
        return null;
      }

      public BTKey currentKey() throws NavajoException {
        if (iter != null) {
          final BTKey key = iter.getKey();
          if (key != null) {
            return key;
          }
        }
        return null;
      }

      // Positions the iterator at key or at the entry after it. A key that is not already a BTKey
      // is built by makeKey with IndexConstants.START filling any missing composite components.
      // When lookup misses, the iterator is stepped once; only for composite keys is the key found
      // there matched against bkey to decide the result.
      public boolean findKey(Object key) throws NavajoException, NavajoFatalErrorException {
        if (iter == null) {
          return false;
        }
        final BTree tree = iter.getTree();
        final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
        final long xid = tx.getXid();
        final BTKey bkey = key instanceof BTKey ? (BTKey) key : makeKey(tree, key, IndexConstants.START, false);
        boolean found = tree.lookup(xid, iter, bkey);
        if (!found) { // check whether next has precise match
          tree.next(tx.getXid(), iter, 0);
          if (bkey instanceof BTKeyComp) { // current leaf key by composite matches
            final BTKey check = iter.getKey();
            if (check != null) {
              found = bkey.match(check);
            }
          }
        }
        return found;
      }

      public boolean first() throws NavajoException, NavajoFatalErrorException {
        final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
        return iter == null ? false : iter.getTree().first(tx.getXid(), iter);
      }

      public IterData getIter() throws NavajoException {
        return iter;
      }

      public com.midaza.rt.backend.navajo.index.BTree getTree() throws NavajoException {
        return iter == null ? null : iter.getTree();
      }

      public boolean hasUniqueKeys() {
        return hasUniqueKeys;
      }

      public boolean last() throws NavajoException, NavajoFatalErrorException {
        final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
        return iter == null ? false : iter.getTree().last(tx.getXid(), iter);
      }

      public boolean previous() throws NavajoException, NavajoFatalErrorException {
        final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
        return iter == null ? false : iter.getTree().prev(tx.getXid(), iter, 0);
      }

      // Counts every entry in the tree, independent of the cursor or any range.
      public int size() throws NavajoException {
        final BTree tree = iter == null ? null : iter.getTree();
        return iter == null ? 0 : tree.getNumEntries();
      }
    };
  }

  /**
   * getWalker ensures that the system index, and the reset that follows it, have run before
   * _current is read.
   */
  public final Object current() {
    check();
    getWalker();
    if (_current == null) {
      throw new NoSuchElementException();
    }
    return _current;
  }

  protected final void dispose() {
    pcManager = null;
  }

  private void endRead() {
    ((NavajoDatabase) pcManager.getDatabase()).endRead();
  }

  /**
   * Loads the entry under the cursor: null when off the index, a Long oid in oid mode, otherwise
   * the object fetched through pcManager. A walker that reports no current entry while status is
   * valid is treated as having reached the end.
   */
  private final void extractCurrentFromIndex() throws NavajoException {
    if (status != POS_VALID) {
      _current = null;
      return;
    }
    final IndexWalker walker = getWalker();
    LookupReference ref = walker.current();
    if (ref == null) {
      _current = null;
      status = POS_OVERFLOW;
    } else {
      if (isOidIterator) {
        _current = new Long(ref.toLong());
      } else {
        _current = pcManager.getObject(ref);
      }
    }
  }

  /**
   * Forces status to valid before searching, so extractCurrentFromIndex reads whatever entry the
   * walker settled on even when found is false. The returned flag only says whether that entry
   * matched key.
   */
  public final boolean findKey(Object key) {
    check();
    beginRead();
    try {
      status = POS_VALID;
      final boolean found = getWalker().findKey(key);
      extractCurrentFromIndex();
      return found;
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
  }

  public boolean findObject(Object obj) {
    throw pcManager.exception().notImplemented("findObject");
  }

  /**
   * Moves the cursor past the end: hasNext turns false, and a later advance throws until reset or
   * a backward move.
   */
  public final void finish() {
    check();
    status = POS_OVERFLOW;
    _current = null;
  }

  /**
   * Return next object of type LookupReference, or null when there is none.
   */
  final LookupReference getNext() {
    // Steps one entry the way advance(1) does, but returns the raw reference and leaves _current
    // unchanged. With a user index the result is the shared _ref, so it is overwritten by the next
    // step.
    LookupReference ref = null;
    check();
    beginRead();
    try {
      final IndexWalker walker = getWalker();
      switch (status) {
        case POS_VALID:
          if (!walker.advance()) {
            status = POS_OVERFLOW;
          }
        break;
        case POS_UNDERFLOW:
          if (walker.first()) {
            status = POS_VALID;
          } else {
            status = POS_OVERFLOW;
          }
        break;
        case POS_OVERFLOW:
          _current = null;
          throw new NoSuchElementException();
      }
      // Only a valid position is read; a null reference there also marks the end.
      if (status == POS_VALID) {
        // advance ok
        ref = getWalker().current();
        if (ref == null) {
          status = POS_OVERFLOW;
        }
      }
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
    return ref;
  }

  /**
   * Double-checked lazy creation: the first caller installs the system index through setIndex,
   * which also resets the cursor to the first entry.
   */
  public final IndexWalker getWalker() {
    if (walker == null) {
      synchronized (this) {
        if (walker == null) {
          setIndex(null, true); // set system index
        }
      }
    }
    return walker;
  }

  public final boolean hasNext() {
    check();
    getWalker();
    return _current != null;
  }

  public final List lookup(Object[] arg0, int[] arg1) {
    throw pcManager.exception().notImplemented("lookup");
  }

  /**
   * Builds a search key for the tree. For a tree with several components, an Object[] fills the
   * components in order (extra elements are ignored) and a single value fills component 0. Missing
   * trailing components become wildcard. A null element becomes wildcard only when allowsWildcards
   * is true; otherwise it reaches _makeKey and is rejected as an invalid key. Example: a
   * three-component tree with {"a", null} and wildcards allowed gives BTKeyComp("a", wildcard,
   * wildcard).
   */
  final BTKey makeKey(BTree tree, Object key, BTKeySpecial wildcard, boolean allowsWildcards) throws IndexException {
    final Object[] keyElems;
    int keyElemsLength;
    final BTKey[] bkeyElems;
    final int numKeyTypes = tree.getTypeIds().length;
    if (numKeyTypes > 1) {
      bkeyElems = new BTKey[numKeyTypes];
      if (key instanceof Object[]) {
        keyElems = (Object[]) key;
        keyElemsLength = keyElems.length;
        int j = 0;
        for (; j < keyElemsLength && j < numKeyTypes; j++) {
          if (keyElems[j] == null && allowsWildcards) {
            bkeyElems[j] = wildcard;
          } else {
            bkeyElems[j] = _makeKey(tree, j, keyElems[j]);
          }
        }
      } else {
        int j = 0;
        keyElemsLength = 1;
        bkeyElems[j] = _makeKey(tree, j, key);
      }
      // fill remaining keyelems with the given special key
      for (int j = keyElemsLength; j < numKeyTypes; j++) {
        bkeyElems[j] = wildcard;
      }
      return new BTKeyComp(bkeyElems);
    }

    // index with single key
    return _makeKey(tree, 0, key);
  }

  /**
   * Maps one Java value to a BTKey for component i after checking the declared type id. Persistent
   * objects and Identifiables become their int oid. Integer, Short, Byte, Character and Boolean
   * (true as 1) become BTKeyInt. Long and Date (as epoch milliseconds) become BTKeyLong, Float and
   * Double become BTKeyDouble, and String becomes BTKeyString. Null and any other type, including
   * other Number subclasses, end in "invalid key".
   */
  private final BTKey _makeKey(BTree tree, int i, Object key) {
    // user keys
    if (key instanceof BTKey) {
      return (BTKey) key;
    }

    if (key instanceof PersistenceCapable) {
      checkKey(tree, i, 7);
      final int oid = LocalPersistenceManager.getIntId((PersistenceCapable) key);
      return new BTKeyInt(oid);
    }

    if (key instanceof com.midaza.rt.db.Identifiable) {
      checkKey(tree, i, 7);
      final int oid = ((com.midaza.rt.db.Identifiable) key)._pt_getLVal();
      return new BTKeyInt(oid);
    }

    // else Java keys
    if (key instanceof java.lang.Number) {
      final java.lang.Number num = (java.lang.Number) key;
      if (key instanceof Integer || key instanceof Short || key instanceof Byte) { // 32 bit ints
        checkKey(tree, i, 7);
        return new BTKeyInt(num.intValue());
      } else if (key instanceof Long) { // 64 bit ints
        checkKey(tree, i, 26);
        return new BTKeyLong(num.longValue());
      }
      if (key instanceof Float || key instanceof Double) { // floating point
        checkKey(tree, i, 3);
        return new BTKeyDouble(num.doubleValue());
      }
    }
    if (key instanceof String) {
      checkKey(tree, i, 11);
      return new BTKeyString(((String) key));
    }
    if (key instanceof Character) {
      checkKey(tree, i, 7);
      return new BTKeyInt(((Character) key).charValue());
    }
    if (key instanceof Boolean) {
      checkKey(tree, i, 7);
      final int bval = ((Boolean) key).booleanValue() ? 1 : 0;
      return new BTKeyInt(bval);
    }
    if (key instanceof java.util.Date) {
      checkKey(tree, i, 26);
      return new BTKeyLong(((java.util.Date) key).getTime());
    }

    throw pcManager.exception().runtime("invalid key");
  }

  /**
   * Mirror of advance that steps backward, and stops as soon as underflow is reached instead of
   * throwing on that step. For example, on the second of three entries, previous(5) moves to the
   * first, then to underflow, and ends with _current null.
   */
  public final void previous(int num) {
    if (num < 0) {
      advance(-num);
    }
    if (num == 0) {
      return; // no-op
    }
    check();
    beginRead();
    try {
      final IndexWalker walker = getWalker();
      for (int j = 0; j < num && status != POS_UNDERFLOW; j++) {
        switch (status) {
          case POS_VALID:
            if (!walker.previous()) {
              status = POS_UNDERFLOW;
            }
          break;
          case POS_UNDERFLOW:
            _current = null;
            throw new NoSuchElementException();

          case POS_OVERFLOW:
            // From past the end, a backward step lands on the last entry, or before the start if
            // the index is empty.
            if (walker.last()) {
              status = POS_VALID;
            } else {
              status = POS_UNDERFLOW;
            }
          break;
        }
      }
      extractCurrentFromIndex();
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
  }

  public final java.util.Collection query(String filter) {
    throw pcManager.exception().notImplemented("query");
  }

  /**
   * Places the cursor on the first entry, or past the end when the index is empty, and loads that
   * entry.
   */
  public final void reset() {
    check();
    beginRead();
    try {
      status = getWalker().first() ? POS_VALID : POS_OVERFLOW;
      extractCurrentFromIndex();
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
  }

  /**
   * Builds an exact-match iterator. The same value serves as both bounds, both inclusive, and
   * wildcards are allowed, so null components of an Object[] key match any value. A BTKey argument
   * is unwrapped to its Java value before the bound keys are built.
   */
  public Iterator selectKey(Object key, boolean begin) {
    if (!indexSupportsRangeQueries) {
      throw pcManager.exception().runtime(
        "selectKey: no index is set or index does not support range queries");
    }
    check();
    Object results = null;

    beginRead();
    try {
      // A fresh walker on the same tree gives the iterator its own position, leaving this extent's
      // cursor untouched.
      final IndexWalker indexWalker = createUserIndexWalker(
              getWalker().getTree(), false);
      if (key instanceof BTKey) {
        key = ((BTKey) key).getJavaValue();
      }
      results = new SelectRangeResult(indexWalker, key, key, true, true, begin, true);
      return (Iterator) results;
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent key query failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
  }

  /**
   * Like selectKey, but with separate bounds, separate inclusivity and no wildcard matching. A
   * null bound leaves that side open. begin chooses between starting at the lower bound and moving
   * up, or starting at the upper bound and moving down.
   */
  public Iterator selectRange(Object lookup, Object to, boolean from_inclusive, boolean to_inclusive, boolean begin) {
    if (!indexSupportsRangeQueries) {
      throw pcManager.exception().runtime(
        "selectRange: no index is set or index does not support range queries");
    }
    check();
    Object results = null;

    beginRead();
    try {
      final IndexWalker indexWalker = createUserIndexWalker(
              getWalker().getTree(), false);
      if (lookup instanceof BTKey) {
        lookup = ((BTKey) lookup).getJavaValue();
      }
      if (to instanceof BTKey) {
        to = ((BTKey) to).getJavaValue();
      }
      results = new SelectRangeResult(indexWalker, lookup, to, from_inclusive, to_inclusive, begin, false);
      return (Iterator) results;
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent range query failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
  }

  /**
   * Iterator over one range with its direction fixed at construction. next() returns the element
   * already loaded and then steps, so the constructor loads the first element.
   */
  private final class SelectRangeResult implements java.util.Iterator {

    private Object lowerBound;
    private Object upperBound;
    private boolean lowerInclusive;
    private boolean upperInclusive;
    private boolean forward;
    private RangeWalker myWalker;

    /**
     * Read each time RangeWalker loads an entry, choosing between a Long oid and the loaded
     * object.
     */
    private boolean isOidIterator = false;

    /**
     * Separate cursor using the same POS_ states as the extent, bound to one user-index walker.
     * lowerKey and upperKey fall back to START and END when a bound is null or the tree is absent.
     */
    private final class RangeWalker {

      int status;
      Object _current;
      private BTKey lowerKey;
      private BTKey upperKey;
      private IndexWalker indexWalker;
      /**
       * Non-null only when wildcards are allowed and the lower bound, padded with ANY, contains
       * ANY components; entries whose key fails it are skipped.
       */
      private BTKeyComp matchKey;

      public RangeWalker(IndexWalker indexWalker, boolean allowsWildcards) throws NavajoException {
        this.indexWalker = indexWalker;
        final BTree tree = indexWalker.getTree();
        // Missing lower components are padded with START, and missing upper components with END
        // below.
        lowerKey = lowerBound == null || tree == null ? IndexConstants.START : makeKey(tree, lowerBound, IndexConstants.START, allowsWildcards);
        matchKey = null;
        if (lowerBound != null && allowsWildcards && lowerKey instanceof BTKeyComp) {
          // The lower bound is built a second time with ANY padding; matching is only needed when
          // this key actually contains ANY components.
          final BTKeyComp comp = (BTKeyComp) makeKey(tree, lowerBound, IndexConstants.ANY, allowsWildcards);
          if (comp.hasAny()) {
            matchKey = comp;
          }
        }
        upperKey = upperBound == null || tree == null ? IndexConstants.END : makeKey(tree, upperBound, IndexConstants.END, allowsWildcards);
      }

      /**
       * Steps forward until an entry matches matchKey, or exactly once when there is no matchKey,
       * then applies the upper bound. While skipping non-matching entries it compares against
       * upperKey only on every 64th miss, leaving the loop once the scan has passed the range. The
       * final checkAgainstUpperKey then clears the cursor.
       */
      private void _next() throws NavajoException, NavajoFatalErrorException {
        final IndexWalker walker = getWalker();
        boolean found = false;
        int numChecks = 0;
        if (matchKey == null) {
          found = true;
        }
        do {
          switch (status) {
            case POS_VALID:
              if (!walker.advance()) {
                status = POS_OVERFLOW;
              }
            break;
            case POS_UNDERFLOW:
              if (walker.first()) {
                status = POS_VALID;
              } else {
                status = POS_OVERFLOW;
              }
            break;
            case POS_OVERFLOW:
              _current = null;
              throw new NoSuchElementException();
          }

          if (!found) {
            final BTKey currentKey = walker.currentKey();
            found = matchKey.match(currentKey);
            if (!found) {
              numChecks++;
              if (numChecks == 64) { // check the bound every 64 iterations
                if (upperKey.compare(currentKey) < 0) {
                  break;
                }
                numChecks = 0;
              }
            }
          }
        } while (!found);

        checkAgainstUpperKey();
      }

      /**
       * Backward counterpart of _next: steps with previous() and last(), bounds the wildcard scan
       * by lowerKey, and ends with the lower-bound check.
       */
      private final void _prev() throws NavajoException, NavajoFatalErrorException {
        final IndexWalker walker = getWalker();
        boolean found = false;
        int numChecks = 0;
        if (matchKey == null) {
          found = true;
        }
        do {
          switch (status) {
            case POS_VALID:
              if (!walker.previous()) {
                status = POS_UNDERFLOW;
              }
            break;
            case POS_UNDERFLOW:
              _current = null;
              throw new NoSuchElementException();
            case POS_OVERFLOW:
              if (walker.last()) {
                status = POS_VALID;
              } else {
                status = POS_UNDERFLOW;
              }
            break;
          }

          if (!found) {
            final BTKey currentKey = walker.currentKey();
            found = matchKey.match(currentKey);
            if (!found) {
              numChecks++;
              if (numChecks == 64) { // check the bound every 64 iterations
                if (lowerKey.compare(currentKey) > 0) {
                  break;
                }
                numChecks = 0;
              }
            }
          }
        } while (!found);

        checkAgainstLowerKey();
      }

      /**
       * Accepts the entry when lowerKey compares below it, or equal when lowerInclusive. The
       * threshold moves from 0 to 1, so a zero comparison passes only in the inclusive case.
       * Otherwise the cursor is marked underflow.
       */
      private void checkAgainstLowerKey() throws NavajoException {
        final BTKey currentKey = indexWalker.currentKey();
        if (currentKey != null && lowerKey.compare(currentKey) < (lowerInclusive ? 1 : 0)) {
          extractCurrentFromIndex();
        } else {
          status = POS_UNDERFLOW;
          _current = null;
        }
      }

      /**
       * Accepts when upperKey.compare(current) is at least 0 if inclusive, or positive if
       * exclusive. For example, with bound 10 and entry 10, compare gives 0, which is greater than
       * -1, so it is accepted inclusively and rejected exclusively, where the cursor is marked
       * overflow.
       */
      private void checkAgainstUpperKey() throws NavajoException {
        final BTKey currentKey = indexWalker.currentKey();
        if (currentKey != null && upperKey.compare(currentKey) > (upperInclusive ? -1 : 0)) {
          extractCurrentFromIndex();
        } else {
          status = POS_OVERFLOW;
          _current = null;
        }
      }

      /**
       * Same logic as the extent's method, but it writes this walker's status and _current and
       * reads the enclosing iterator's oid flag.
       */
      private void extractCurrentFromIndex() throws NavajoException {
        if (status != POS_VALID) {
          _current = null;
          return;
        }
        final IndexWalker walker = getWalker();
        LookupReference ref = walker.current();
        if (ref == null) {
          _current = null;
          status = POS_OVERFLOW;
        } else {
          if (isOidIterator) {
            _current = new Long(ref.toLong());
          } else {
            _current = pcManager.getObject(ref);
          }
        }
      }

      /**
       * Positions the cursor at the lower bound: findKey lands on the key or on the entry after
       * it, and an exact hit with an exclusive bound is stepped over. Status is forced to valid, a
       * non-matching wildcard entry triggers _next, and the upper check decides whether anything
       * lies in range.
       */
      void first() throws NavajoException, NavajoFatalErrorException {
        boolean found = getWalker().findKey(lowerKey);
        status = POS_VALID;
        if (found && !lowerInclusive) {
          final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
          indexWalker.getTree().next(tx.getXid(), indexWalker.getIter(), 1);
        }

        if (matchKey != null) {
          BTKey currentKey = getWalker().currentKey();
          if (currentKey != null && !matchKey.match(currentKey)) {
            _next(); // advance to any matching key instead
          }
        }
        checkAgainstUpperKey();
      }

      private IndexWalker getWalker() {
        return indexWalker;
      }

      public boolean hasNext() {
        check();
        return _current != null;
      }

      public boolean hasPrevious() {
        check();
        return _current != null;
      }

      /**
       * Positions the cursor at the upper bound. findKey leaves the walker at the upper key or the
       * entry after it, and one previous() step then moves to the candidate before it. For an
       * inclusive exact hit, a next call on the tree comes before that step. The wildcard skip and
       * the lower-bound check follow.
       */
      void last() throws NavajoException, NavajoFatalErrorException {
        final boolean found = getWalker().findKey(upperKey);
        status = POS_VALID;
        if (!found || upperInclusive) {
          if (found) {
            final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
            indexWalker.getTree().next(tx.getXid(), indexWalker.getIter(), 1);
          }
          getWalker().previous();
        } else {
          getWalker().previous();
        }
        if (matchKey != null) {
          final BTKey currentKey = getWalker().currentKey();
          if (currentKey != null && !matchKey.match(currentKey)) {
            _prev(); // advance to previous matching key instead
          }
        }
        checkAgainstLowerKey();
      }

      public Object next() {
        check();
        beginRead();
        // Captured before stepping because _next overwrites _current; once the range is exhausted
        // the following call throws NoSuchElementException.
        final Object current = _current;
        try {
          _next();
        } catch (NavajoException e) {
          throw pcManager.exception().runtime(
            "extent select range failure",
            e);
        } catch (NavajoFatalErrorException e) {
          throw pcManager.exception().fatalErrorException(
            e.getPlainMessage(),
            e.getReason(), e.getProperties());
        } finally {
          endRead();
        }
        return current;
      }

      /**
       * Backward twin of next, used when the iterator was opened at the upper bound.
       */
      public Object previous() {
        check();
        beginRead();
        final Object current = _current;
        try {
          _prev();
        } catch (NavajoException e) {
          throw pcManager.exception().runtime("extent failure", e);
        } catch (NavajoFatalErrorException e) {
          throw pcManager.exception().fatalErrorException(
            e.getPlainMessage(),
            e.getReason(), e.getProperties());
        } finally {
          endRead();
        }
        return current;
      }
    }

    /**
     * Note: walker must be a UserIndexWalker created with createUserIndexWalker().
     */
    private SelectRangeResult(IndexWalker walker, Object lower, Object upper,
            boolean from_inclusive, boolean to_inclusive, boolean begin,
            boolean shallAllowWildcards)
            throws com.midaza.rt.backend.navajo.NavajoException,
            com.midaza.rt.backend.navajo.NavajoFatalErrorException {
      lowerBound = lower;
      forward = begin;
      upperBound = upper;
      lowerInclusive = from_inclusive;
      upperInclusive = to_inclusive;
      // Created after the bound fields are assigned because RangeWalker's constructor reads them.
      myWalker = new RangeWalker(walker, shallAllowWildcards);
      // Loads the first element now so that hasNext is meaningful before the first next().
      if (forward) {
        myWalker.first();
      } else {
        myWalker.last();
      }
    }

    /**
     * hasNext and next synchronize on the iterator, so one thread's check and another thread's
     * step on the same iterator do not overlap.
     */
    public synchronized boolean hasNext() {
      return forward ? myWalker.hasNext() : myWalker.hasPrevious();
    }

    public synchronized Object next() {
      return forward ? myWalker.next() : myWalker.previous();
    }

    public void remove() {
      throw new UnsupportedOperationException("not implemented");
    }

    protected void setIsOidIterator(boolean flag) {
      isOidIterator = flag;
    }
  }

  /**
   * Only affects iterators returned by selectKey or selectRange; any other iterator is left as is.
   */
  protected void setIsOidIterator(java.util.Iterator it, boolean flag) {
    if (it instanceof SelectRangeResult) {
      ((SelectRangeResult) it).setIsOidIterator(flag);
    }
  }

  protected void setIsOidIterator(boolean flag) {
    isOidIterator = flag;
  }

  public final void setFilter(String query, boolean arg1) {
    throw pcManager.exception().notImplemented("setFilter");
  }

  /**
   * Only ascending order is accepted. A null name selects the system index, and any other name
   * selects the user index named className.name. After the superclass records the name, reset
   * moves the cursor to the first entry of the new walker.
   */
  public final void setIndex(String name, boolean asc) {
    if (!asc) {
      throw new UnsupportedOperationException(
        "setIndex() with descending sort order (sortOrder=false) not supported");
    }
    beginRead();
    try {
      if (name == null) {
        setSystemIndex();
      } else {
        setUserIndex(name);
      }
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent failure", e);
    } finally {
      endRead();
    }
    // The superclass always receives ascending order, consistent with the check above.
    super.setIndex(name, true);
    reset();
  }

  public void setReadAhead(int num) {
    // not implemented
  }

  /**
   * Walks the class's stored instances by class id, including subclass ids only when subclasses is
   * set, and disables range queries.
   */
  private void setSystemIndex() {
    indexSupportsRangeQueries = false;
    indexDesc = null;
    // With deep fixed to false, the lock branch below runs whenever there is at least one class
    // id.
    final boolean deep = false;
    int[] classIds = clazz.getClassIds();
    if (!subclasses) {
      // only top class
      classIds = new int[] {
        classIds[0]
      };
    }
    final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
    if (!deep) {
      if (classIds.length != 0) {
        tx.setClassLock((short) classIds[0], (short) 16);
      }
    }
    walker = new SystemIndexWalker(((NavajoDatabase) pcManager.getDatabase()).getBackend().getBufferService(),
      tx.getXid(), classIds, _ref, pcManager.exception());
  }

  /**
   * Switches to the named user index and, when its walker reports unique keys, returns a
   * NavajoKeyExtractor built from the class metadata and that single index description. A null or
   * empty name, or a non-unique index, raises a runtime exception.
   */
  public Object setUniqueIndex(String arg1) {
    if (arg1 == null || arg1.equals("")) {
      throw pcManager.exception().runtime("no application index name given");
    }
    setIndex(arg1, true); // order always asc
    final IndexWalker walker = getWalker();
    if (!walker.hasUniqueKeys() || indexDesc == null) {
      throw pcManager.exception().runtime("Index " + arg1 + " not unique");
    }
    final List indexes = new ArrayList();
    indexes.add(indexDesc);
    return new com.midaza.rt.db.adapter.navajo.NavajoKeyExtractor(clazz.getClassMetaData(), indexes,
            (com.midaza.rt.db.LocalPersManagerFactory) pcManager.getPersistenceManagerFactory());
  }

  /**
   * Resolves the description className.name and refuses it while it carries a non-empty mark. It
   * then opens the tree under the current xid, locks the class and builds a user walker whose
   * uniqueness comes from the description. User indexes require the extent to include subclasses,
   * and a missing description is rejected.
   */
  private void setUserIndex(String name) throws NavajoException {
    final String schemaName = getClassName();
    String indexName = schemaName + "." + name;
    if (!subclasses) {
      throw pcManager.exception().runtime("Index without subclasses not supported: " + indexName);
    }
    indexSupportsRangeQueries = true;
    BTree tree = null;
    indexDesc = clazz.getIndexDescription(indexName);
    final NavajoTransaction tx = (NavajoTransaction) pcManager.getTransaction();
    if (indexDesc != null) {
      String mark = indexDesc.getMark();
      if (mark != null && mark.length() > 0) {
        throw pcManager.exception()
          .runtime("Run updateIndexes to create " + mark + " index " + indexName);
      }
      tree = ((NavajoDatabase) pcManager.getDatabase()).getBackend().getTreeIndexService()
          .openTree(tx.getXid(), indexName);
    }
    if (tree == null && indexDesc == null) {
      throw pcManager.exception().runtime("no index '" + name + "' defined for class " + getClassName());
    }

    if (clazz != null) {
      tx.setClassLock(clazz.getId(), (short) 16);
    }
    walker = createUserIndexWalker(tree, indexDesc.isUnique());
  }

  /**
   * Reports the walker's count: for a user index, the tree's total entries, regardless of cursor
   * position.
   */
  public final int size() {
    check();
    beginRead();
    try {
      final IndexWalker walker = getWalker();
      return walker.size();
    } catch (NavajoException e) {
      throw pcManager.exception().runtime("extent failure", e);
    } catch (NavajoFatalErrorException e) {
      throw pcManager.exception().fatalErrorException(
        e.getPlainMessage(),
        e.getReason(), e.getProperties());
    } finally {
      endRead();
    }
  }
}
