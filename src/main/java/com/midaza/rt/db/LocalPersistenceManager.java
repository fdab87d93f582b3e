/*
 * Implements a JDO persistence manager over a local database: it keeps a weak id-keyed map of the
 * state managers it owns, creates one transaction lazily, and moves each object through numbered
 * lifecycle states. Public calls check that the manager is open, and usually that a transaction is
 * active, then look up or create the object's state manager. They then switch on its state to
 * change it, take locks through the transaction, mark work in the transaction's bookkeeper and
 * fire events on the event sink. Reads try the optional database cache before the backend reader,
 * which retries on lock failures. Commit, rollback, checkpoint and clear each handle one state
 * manager per call, and shared lookup state is guarded by syncObject.
 */
package com.midaza.rt.db;

import com.midaza.jdo.safety.Backup;
import com.midaza.jdo.safety.ShadowFileFactory;
import com.midaza.rt.db.weak.WeakIdMap;
import com.midaza.rt.db.weak.WeakReferences;
import com.midaza.rt.jdoql.QueryFactory;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.util.container.ArrayIterator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;

public class LocalPersistenceManager implements PersistenceManagerAdapter, JDOPersistenceStates {
   private Object myUserObject;
   /**
    * Created on first need by getOrCreateTransaction and set to null by close; many helpers
    * dereference it directly, so they may only run once a transaction exists.
    */
   private LocalTransaction currentTxn;
   /**
    * Weakly held map from object id to state manager. register, getNewObject and replace add to
    * it, deactivate drops entries whose state has reached 0, and evictAll, refreshAll and
    * reuseObjects iterate it under syncObject.
    */
   private final WeakIdMap map;
   /**
    * Only copied into each new query by newQuery; cache reads here follow the transaction's own
    * flags instead.
    */
   private boolean ignoreCache;
   private final LocalDatabase db;
   private LocalPersManagerFactory myPersistenceManagerFactory;
   private BindingSupport bindingSupport;
   private final ClassManager classMgr;
   /**
    * Walks objects reachable from a newly persistent one and makes each of them provisionally
    * persistent through the inner collector class.
    */
   private ProvisionalPersistenceCollector reachabilityCollector;
   /**
    * State managers added by enlistPersistentClean; clear() empties the set and finishes each
    * entry, and initPersistentCleans can replace it with a strongly holding map.
    */
   private WeakIdMap myPersistentCleans;
   /**
    * Maximum number of fill attempts in doBackendRead when the backend reports a lock that was not
    * granted; retryDelay is the pause in milliseconds passed to Thread.sleep between attempts.
    */
   private final int retryCount;
   private final int retryDelay;
   /**
    * Shared helper state managers for clearing and tracking fields; evict builds a fresh clearer
    * instead of using this one.
    */
   private ClearerStateManager clearer;
   private MakeTrackedStateManager tracker;
   private boolean multithreaded;
   private boolean isClosed;
   private boolean isReusable;
   /**
    * Monitor guarding the map, lookingFor, myPc and transaction creation. Where an object's own
    * monitor is also needed, the object is locked first and this second; close takes the factory's
    * monitor before this one.
    */
   private final Object syncObject;
   /**
    * Null until setEventSink is called; register, close and every state change that fires events
    * need it set first.
    */
   private EventSink eventSink;
   private final DatabaseCache databaseCache;
   /**
    * Scratch pair for state manager lookup: myPc names the object being asked about and lookingFor
    * receives the state manager reported back through hereIsStateManager. Both are only meaningful
    * while syncObject is held.
    */
   private LocalStateManager lookingFor;
   private PersistenceCapable myPc;
   /**
    * Id class handed out by getObjectIdClass, loaded by name on first use and then reused.
    */
   static Class lookupReferenceClass;


   /**
    * Reads all database-derived settings once: the cache, the class manager for the factory's
    * object factory, and the lock retry count and delay. The event sink is left unset.
    */
   public LocalPersistenceManager(LocalPersManagerFactory mf, DatabaseAdapter database) {
      this.clearer = new ClearerStateManager();
      this.tracker = new MakeTrackedStateManager();
      this.multithreaded = true;
      this.isClosed = false;
      this.isReusable = true;
      this.syncObject = new Object();
      this.eventSink = null;

      map = WeakReferences.createWeakIdMap();
      db = (LocalDatabase) database;
      databaseCache = db.getDatabaseCache();
      myPersistenceManagerFactory = mf;
      bindingSupport = myPersistenceManagerFactory.bindingSupport();
      classMgr = db.getClassManager(mf.getGenericObjectFactory());
      reachabilityCollector = new ProvisionalPersistenceCollector();
      myPersistentCleans = WeakReferences.createWeakIdMap();
      retryCount = db.getLockRetryCount();
      retryDelay = db.getLockRetryDelay();
   }

   /**
    * Iterates the identity map directly, without taking syncObject.
    */
   public final Iterator allObjectsIterator() {
      return map.iterator();
   }

   protected final void assertOpened() {
      if (isClosed)
         throw bindingSupport().pmIsClosed();
   }

   /**
    * Rejects a missing state manager and one owned by another manager; in the second case the
    * error names the object.
    */
   protected final void assertPersManager(LocalStateManager sm) {
      if (sm == null)
         throw bindingSupport().illegalPersistenceManager(null);
      else if (sm.getLocalPersistenceManager() != this)
         // object from another persistence manager
         throw bindingSupport().illegalPersistenceManager(sm.getPersistenceCapable());
   }

   /**
    * Passes only when the manager is open and the current transaction is active; a transaction not
    * created yet counts as inactive.
    */
   public final void assertTransactionActive() {
      assertOpened();
      if (currentTxn != null && currentTxn.isActive())
         return;

      throw bindingSupport().noActiveTransaction();
   }

   /**
    * Also accepts a transaction that is finishing, which lets retrieve and retrieveAll run while
    * it completes.
    */
   public final void assertTransactionActiveOrFinishing() {
      assertOpened();
      if (currentTxn != null && currentTxn.isActiveOrFinishing())
         return;

      throw bindingSupport().noActiveTransaction();
   }

   /**
    * Moves an object from another manager of the same factory into this one. The old state manager
    * must be in state 20 or 22 with no active transaction; it is set to 33 so it can no longer be
    * used, and the object is bound to this manager's entry for the same id or to a new state
    * manager that takes the saved state. An object already owned here returns at once.
    */
   public final void awake(Object pc1) {
      synchronized (pc1) {
         synchronized (this.syncObject) {
            PersistenceCapable pc2 = cast2persistent(pc1);
            LocalStateManager sm = findStateManager(pc2);
            // A state manager without a manager means the object was never stored inside a
            // transaction.
            if (sm == null || sm.getLocalPersistenceManager() == null)
               throw bindingSupport().runtime(
                     "object has never been stored inside a transaction: " +
                     JDOHelper.getObjectId(pc2));

            LocalTransaction txn = sm.getTransaction();
            LocalPersistenceManager oldPm = sm.getLocalPersistenceManager();

            if (oldPm == this)
               return;

            short oldState = sm.getState();
            if (oldState != 20 &&
                oldState != 22)
               throw bindingSupport().illegalStateChange(sm,
                                                         "not applicable for awake");
            else if (txn != null && txn.isActive())
               throw bindingSupport().transactionConflict(pc2);
            else if (!oldPm.myPersistenceManagerFactory.equals(getPersistenceManagerFactory()))
               throw bindingSupport().runtime(
                     "cannot awake object from " +
                     oldPm.myPersistenceManagerFactory + " in " + toString());

            // Takes the object the state manager actually holds, which may differ from the
            // argument.
            pc2 = sm.getPersistenceCapable();
            // Set only after oldState was saved, so the state manager taking over below starts
            // from the saved state rather than 33.
            sm.setState((short) 33);

            Referencable id = sm.getInternalObjectId(pc2);

            // An existing entry for the id is reused, because register would reject a second state
            // manager for the same id as a conflict.
            LocalStateManager s0 = map.get(id);
            if (s0 != null) {
               pc2.jdoReplaceStateManager(s0);
               s0.setState(oldState);
            }
            else {
               s0 = createStateManager(id, pc2);
               s0.setState(oldState);
               register(s0);
            }
         }
      }
   }

   /**
    * Each element goes to awake as an object; one that is not persistence capable makes
    * cast2persistent throw and stops the loop.
    */
   public final void awakeAll(Iterator ids) {
      for (; ids.hasNext();)
         awake(ids.next());
   }

   /**
    * Like disableShadowDatabase, enableShadowDatabase and hasShadowDatabaseEnabled, this checks
    * that the manager is open and then delegates to the database.
    */
   public void backup(Backup backup) {
      assertOpened();
      getDatabase().backup(backup);
   }

   public final BindingSupport bindingSupport() {
      return bindingSupport;
   }

   /**
    * Removes sm from the database cache when one exists; unlike cacheWrite it does not consult the
    * transaction's ignore-cache setting.
    */
   final void cacheDelete(LocalStateManager sm) {
      if (databaseCache != null) {
         databaseCache.delete(sm);
      }
   }

   /**
    * Returns true only when a cache exists, the transaction does not ignore cache reads, and the
    * cache filled sm; currentTxn must be non-null.
    */
   private final boolean cacheTryRead(LocalStateManager sm) {
      if (databaseCache == null || currentTxn.hasIgnoreCacheRead()) {
         return false;
      }
      if (databaseCache.tryRead(sm))
         return true;
      return false;
   }

   final void cacheWrite(LocalStateManager sm) {
      if (doCaching()) {
         databaseCache.write(sm);
      }
   }

   /**
    * Turns a failed cast into the binding's not-persistent error; a null argument passes through
    * as null.
    */
   public final PersistenceCapable cast2persistent(Object pc1) {
      try {
         return (PersistenceCapable) pc1;
      }
      catch (ClassCastException e) {
         throw bindingSupport().objectNotPersistent(pc1);
      }
   }

   /**
    * Same cast without translation, so callers receive a plain ClassCastException.
    */
   public static PersistenceCapable cast2persistentWithoutCatch(Object pc) {
      return (PersistenceCapable) pc;
   }

   /**
    * Decides for readAll whether sm may join an array read: only states 13, 20 and 22 qualify, and
    * only when the cache cannot serve them. Other known states return false and are read one by
    * one; an unknown state throws.
    */
   public final boolean checkReadInsideTxn(LocalStateManager sm) {
      switch (sm.getState()) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 21:
         case 23:
         case 24:
         case 29:
         case 30:
         case 31:
         case 32:
            return false;
         case 13:
            return !isCached(sm);
         case 14:
            return false;
         case 20:
         case 22:
            return !isCached(sm);
         case 33:
            return false;
         default:
            throw bindingSupport().illegalStateChange(sm, "read (pessimistic)");
      }
   }

   /**
    * Per-object checkpoint step. Written objects stay bound in state 21 instead of passing through
    * finishTransaction, while deleted states move to 20 or 0 and are deactivated; fields are
    * cleared only when values are not retained and flag 0x10000 is set.
    */
   final void checkpointTransaction(LocalStateManager sm) {
      PersistenceCapable pc = sm.getPersistenceCapable();
      switch (sm.getState()) {
         case 0:
         case 20:
         case 21:
         case 22:
         case 23:
            break;

         case 3:
         case 7:
         case 31:
            sm.setState((short) 21);
            // The last argument is true for states 3, 7 and 31, which makeFlushed reaches through
            // makeFlushedNew, and false for state 11, reached through makeFlushedDirty.
            getEventSink().firePostWrite(this, pc, false, true);
            break;

         case 11:
            sm.setState((short) 21);
            getEventSink().firePostWrite(this, pc, false, false);
            break;

         // State 16 becomes 20 and so stays in the map, while 19 and 28 below become 0, which
         // makes deactivate drop them.
         case 16:
            sm.setState((short) 20);
            deactivate(sm);
            if (!currentTxn.getRetainValues() && (currentTxn.getFlags() & 0x10000) != 0) {
               clearObject(sm, clearer);
            }
            break;

         case 19:
         case 28:
            sm.setState((short) 0);
            getEventSink().fireDeactivated(this, pc);
            deactivate(sm);
            if (!currentTxn.getRetainValues() && (currentTxn.getFlags() & 0x10000) != 0) {
               clearObject(sm, clearer);
            }
            break;

         case 24:
         case 25:
            sm.setState((short) 23);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm,
                                                      "checkpoint transaction");
      }
   }

   /**
    * Turns a missing class into NoClassDefFoundError, so getObjectIdClass needs no checked
    * exception handling.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Empties the persistent-clean set and finishes each removed state manager. Transaction flag
    * 0x100 chooses between the commit value 262144 and the rollback value 327680, and with 327680
    * finishTransaction may restore snapshots. The identity map is cleared only when the manager is
    * not reusable; currentTxn must exist.
    */
   final void clear() {
      synchronized (this.syncObject) {

         WeakIdMap m = myPersistentCleans;
         Iterator i = m.clearAndReturnContent().iterator();
         int commitOption = (currentTxn.getFlags() & 0x100) == 0
               ? 262144
               : 327680;

         while (i.hasNext())
            clearTransaction((LocalStateManager) i.next(), commitOption);

         if (!isReusable())
            map.clear();
      }
   }

   /**
    * Resets the object's managed fields through the given clearer after the binding's preClear
    * hook, using the slot numbers from the class metadata. For an ODMG binding this happens only
    * when transaction flag 0x10000 is set; for other bindings it always happens.
    */
   private void clearObject(LocalStateManager sm, ClearerStateManager csm) {
      if (bindingSupport().isOdmg() &&
          (currentTxn.getFlags() & 0x10000) == 0)
         return;

      PersistenceCapable pc1 = sm.getPersistenceCapable();
      bindingSupport().preClear(pc1);
      csm.replaceFields(pc1, sm,
                        getClassManager().getSlotNums(getClassMetaData(sm)));
   }

   /**
    * Only state 21 needs work here; states 0, 20, 22 and 23 are left alone and any other state
    * throws.
    */
   private void clearTransaction(LocalStateManager sm, int commitOption) {
      // The returned object is not used.
      sm.getPersistenceCapable();
      switch (sm.getState()) {
         case 0:
         case 20:
         case 22:
         case 23:
            break;
         case 21:
            finishTransaction(sm, commitOption);
            break;
         case 33:
            sm.errorUnusable();
            break;
         default:
            throw bindingSupport().illegalStateChange(sm, "clear transaction");
      }
   }

   /**
    * Closes the <code>PersistenceManager</code>.
    */
   public void close() {
      // A transaction that is still active blocks closing with a retryable error. Otherwise
      // observers are told, the transaction reference and all map entries are dropped, the manager
      // deregisters from the factory, and only then is it marked closed before the closed event
      // goes out.
      synchronized (myPersistenceManagerFactory.getSyncObject()) {
         synchronized (this.syncObject) {
            // assertOpened already throws for a closed manager, so closing a second time raises
            // the closed error.
            assertOpened();

            if (isClosed)
               return;

            if (currentTxn != null && currentTxn.isActive()) {
               throw bindingSupport().canRetryRuntime("Transaction still active",
                                                      this);
            }
            eventSink.fireClose(this); /* notify the observers */

            /* free up our current transaction */
            currentTxn = null;
            map.clear();
            myPersistenceManagerFactory.deregister(this);

            isClosed = true;
            eventSink.fireClosed(myPersistenceManagerFactory, this);
         }
      }
   }

   /**
    * Per-object commit step. The snapshot is dropped first, so nothing below can restore old
    * values; states 2, 3, 31, 11 and 21 end through finishTransaction with the commit value
    * 262144, deleted states go to 0 and leave the map, and 24 and 25 fall back to 23.
    */
   final void commitTransaction(LocalStateManager sm) {
      sm.forgetSnapshot();

      PersistenceCapable pc1 = sm.getPersistenceCapable();
      switch (sm.getState()) {
         case 0:
         case 20:
         case 22:
         case 23:
            break;

         case 2:
         case 3:
         case 31:
            // finishTransaction runs before the post-write event, so listeners see the object
            // already in state 20 or 22.
            finishTransaction(sm, 262144);
            getEventSink().firePostWrite(this, pc1, false, true);
            break;

         case 11:
            finishTransaction(sm, 262144);
            getEventSink().firePostWrite(this, pc1, false, false);
            break;

         // Only state 16 fires a post-delete event before deactivation; states 17, 18, 19 and 28
         // fire just the deactivated event.
         case 16:
            sm.setState((short) 0);
            getEventSink().firePostDelete(this, pc1, false);
            getEventSink().fireDeactivated(this, pc1);
            deactivate(sm);
            // Without this clearing, when values are retained or flag 0x10000 is unset, the object
            // keeps its last field values after leaving the map.
            if (!currentTxn.getRetainValues() &&
                (currentTxn.getFlags() & 0x10000) != 0) {
               clearObject(sm, clearer);
            }
            break;

         case 17:
         case 18:
         case 19:
         case 28:
            sm.setState((short) 0);
            getEventSink().fireDeactivated(this, pc1);
            deactivate(sm);
            if (!currentTxn.getRetainValues() &&
                (currentTxn.getFlags() & 0x10000) != 0) {
               clearObject(sm, clearer);
            }
            break;

         case 21:
            finishTransaction(sm, 262144);
            break;

         case 24:
         case 25:
            sm.setState((short) 23);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm, "commit transaction");
      }
   }

   /**
    * Tracks field changes when the transaction retains values, has flag 0x80 set, or writes to the
    * cache; otherwise pending objects are left untracked.
    */
   private void conditionallyMakeTracked(LocalStateManager sm) {
      boolean useCache = (currentTxn.getFlags() &
                          0x80) != 0;
      if (currentTxn.getRetainValues() || useCache || doCaching())
         makeTracked(sm, tracker);
   }

   /**
    * Both overloads create the transaction if needed and let it build the state manager; this one
    * passes a known object id.
    */
   protected final LocalStateManager createStateManager(Referencable id, PersistenceCapable pc) {
      return getOrCreateTransaction().createStateManager(id, pc);
   }

   protected final LocalStateManager createStateManager(PersistenceCapable pc) {
      return getOrCreateTransaction().createStateManager(pc);
   }

   /**
    * Creates the transaction on first call, so an open manager never returns null here.
    */
   public Transaction currentTransaction() {
      assertOpened();
      return getOrCreateTransaction();
   }


   /**
    * Releases sm from the current transaction and removes it from the map only if its state is
    * already 0, which is why callers set state 0 before calling it when the object must leave. A
    * pending lookup for sm is cancelled too.
    */
   public final void deactivate(LocalStateManager sm) {
      synchronized (this.syncObject) {
         currentTxn.release(sm);
         if (sm.getState() == 0)
            map.drop(sm);

         if (lookingFor == sm) {
            myPc = null;
            lookingFor = null;
         }
      }
   }


   /**
    * Moves the object to a deleted state after the binding's preDelete hook and the pre-delete
    * event, so a ConstraintViolation from the hook leaves the state unchanged. States 9 to 12, 20,
    * 21 and 22 also take a delete lock first; states 1, 4, 5 and 8 go to 17 without a bookkeeper
    * call. States 13 to 19 are already deleted.
    */
   private final void deletePersistent(LocalStateManager sm) throws ConstraintViolation {
      PersistenceCapable pc1 = sm.getPersistenceCapable();

      switch (sm.getState()) {
         case 1:
         case 4:
         case 5:
         case 8:
            bindingSupport().preDelete(pc1);
            getEventSink().firePreDelete(this, pc1);
            sm.setState((short) 17);
            break;

         case 2:
         case 3:
         case 6:
         case 7:
         case 29:
         case 30:
         case 31:
         case 32:
            bindingSupport().preDelete(pc1);
            getEventSink().firePreDelete(this, pc1);
            sm.setState((short) 26);
            currentTxn.getBookkeeper().markForDelete(sm);
            break;

         case 9:
         case 10:
         case 11:
         case 12:
         case 21:
            currentTxn.deleteLock(sm);
            bindingSupport().preDelete(pc1);
            getEventSink().firePreDelete(this, pc1);
            sm.setState((short) 14);
            currentTxn.getBookkeeper().markForDelete(sm);
            break;

         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            // already deleted
            break;

         case 20:
            currentTxn.deleteLock(sm);
            bindingSupport().preDelete(pc1);
            getEventSink().firePreDelete(this, pc1);
            sm.setState((short) 13);
            currentTxn.getBookkeeper().markForDelete(sm);
            break;

         case 22:
            currentTxn.deleteLock(sm);
            bindingSupport().preDelete(pc1);
            getEventSink().firePreDelete(this, pc1);
            sm.setState((short) 13);
            currentTxn.getBookkeeper().markForDelete(sm);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().notApplicableStateChange(sm,
                  "deletePersistent");
      }
   }

   /**
    * Requires an active transaction; the helper ignores null.
    */
   public final void deletePersistent(Object pc) {
      assertTransactionActive();
      deletePersistentNoAssert(pc);
   }

   /**
    * Stops at the first failing element, and elements already handled stay deleted.
    */
   public final void deletePersistentAll(Collection pcs) {
      assertTransactionActive();
      for (Object pc : pcs)
         deletePersistentNoAssert(pc);
   }

   public final void deletePersistentAll(Object pcs[]) {
      assertTransactionActive();
      for (int i = 0; i < pcs.length; i++)
         deletePersistentNoAssert(pcs[i]);
   }

   /**
    * Objects that are not persistence capable are deleted as blobs when the binding recognizes
    * them and rejected otherwise. An object without a state manager is rejected as transient, one
    * whose state manager holds a different object is skipped silently, and a ConstraintViolation
    * from preDelete is rethrown as a runtime error.
    */
   private void deletePersistentNoAssert(Object pc) {
      if (pc == null)
         return;
      PersistenceCapable pc1 = null;
      try {
         pc1 = (PersistenceCapable) pc;
      }
      catch (ClassCastException e) {
         if (bindingSupport().isBlob(pc)) {
            bindingSupport.deleteBlob(pc);
            return;
         }
         else
            throw bindingSupport().objectNotPersistent(pc);
      }

      LocalStateManager sm = getStateManager(pc1);
      if (sm == null)
         throw bindingSupport().objectIsTransient(pc1);
      else if (sm.getPersistenceCapable() != pc1)

         // tried to delete an imposter
         return;
      assertPersManager(sm);

      try {
         deletePersistent(sm);
      }
      catch (ConstraintViolation v) {
         throw bindingSupport.runtime("ConstraintViolation in preDelete",
                                      v.getReason());
      }
   }

   void delistPersistentClean(LocalStateManager sm) {
      myPersistentCleans.drop(sm);
   }

   public void disableShadowDatabase() {
      assertOpened();
      getDatabase().disableShadowDatabase();
   }

   // fill with data
   private final void doBackendRead(LocalStateManager sm) {
      // Fills sm from the backend with a reader borrowed from the class manager and returned in
      // finally. A lock-not-granted failure is retried after sleeping retryDelay while retries is
      // below retryCount: with retryCount 3 there are at most three fill calls and two sleeps. Any
      // other failure, or an interrupt while sleeping, rethrows the original exception, and the
      // interrupt flag is set again.
      int classId = sm.getClassId();
      ObjectReader reader = classMgr.getObjectReader(classId);
      try {
         for (int retries = 1;; ++retries) {
            try {
               reader.fill(sm, sm.getPersistenceCapable());
               return;
            }
            catch (RuntimeException e) {
               if (retries < retryCount && bindingSupport().isLockNotGranted(e))
                  try {
                     Thread.sleep(retryDelay);
                  }
                  catch (InterruptedException ie) {
                     Thread.currentThread().interrupt();
                     throw e;
                  }
               else
                  throw e;
            }
         }
      }
      finally {
         classMgr.ungetObjectReader(reader);
      }
   }

   /**
    * Needs currentTxn to be non-null.
    */
   private boolean doCaching() {
      return databaseCache != null && !currentTxn.hasIgnoreCache();
   }

   /**
    * Shared read step of readInsideTxn and refresh: fire pre-read, take the explicit read lock,
    * try the cache, set the target state, then read the backend. The state is set before the
    * backend read and put back if that read or postLoad fails. A backend read also takes the
    * implicit read lock and writes the result to the cache, except when the target state is 14.
    */
   private final void doReadInsideTxn(LocalStateManager sm, short newState) {
      PersistenceCapable pc1 = sm.getPersistenceCapable();

      EventSink eventSink = getEventSink();
      LocalTransaction txn = this.getTransaction();

      synchronized (this.syncObject) {
         eventSink.firePreRead(this, pc1);
         txn.acquireExplicitReadLock(sm);

         boolean doRead = !cacheTryRead(sm);

         short oldState = sm.getState(); // if we need to restore it
         sm.setState(newState);

         if (doRead) {
            try {
               doBackendRead(sm);
               txn.acquireImplicitReadLock(sm);
            }
            catch (RuntimeException e) {
               sm.setState(oldState);
               throw e;
            }

            if (newState != 14)
               cacheWrite(sm);
         }

         try {
            bindingSupport().postLoad(pc1);
         }
         catch (ConstraintViolation e) {
            sm.setState(oldState);
            throw bindingSupport().runtime("ConstraintViolation in postLoad",
                                           e.getReason());
         }

         eventSink.firePostRead(this, pc1);
      }
   }

   public void enableShadowDatabase(ShadowFileFactory factory, boolean flags) {
      assertOpened();
      getDatabase().enableShadowDatabase(factory, flags);
   }

   /**
    * Adds sm to the set that clear() later finishes; delistPersistentClean removes it.
    */
   void enlistPersistentClean(LocalStateManager sm) {
      myPersistentCleans.put(sm);
   }

   /**
    * When a nested level starts, states 1, 5, 9, 24 and 29 move to 4, 8, 12, 25 and 32 and begin
    * field tracking; writeFieldInTransaction maps each of these back (4 to 1, 8 to 5, 12 to 9, 25
    * to 24, 32 to 29) on the next write. Listed others keep their state.
    */
   final void enterNewNestingLevel(LocalStateManager sm) {
      switch (sm.getState()) {
         case 0:
            return;
         case 1:
            sm.setState((short) 4);
            makeTracked(sm, tracker);
            break;
         case 3:
         case 4:
         case 7:
         case 8:
         case 11:
         case 12:
         case 13:
         case 14:
         case 16:
         case 17:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 31:
         case 32:
            // keep same state
            break;
         case 5:
            sm.setState((short) 8);
            makeTracked(sm, tracker);
            break;
         case 9:
            sm.setState((short) 12);
            makeTracked(sm, tracker);
            break;
         case 24:
            sm.setState((short) 25);
            makeTracked(sm, tracker);
            break;
         case 29:
            sm.setState((short) 32);
            makeTracked(sm, tracker);
            break;
         case 33:
            sm.errorUnusable();
            break;
         default:
            throw bindingSupport().illegalStateChange(sm, "");
      }
   }

   /**
    * Only states 21 and 22 are evicted: fields are cleared with a fresh clearer (subject to the
    * ODMG rule in clearObject), the deactivated event fires and the state becomes 20, so the
    * object stays in the map. State 0 is rejected and the other listed states are left alone.
    */
   private void evict(LocalStateManager sm) {
      short state = sm.getState();
      PersistenceCapable pc = sm.getPersistenceCapable();
      switch (state) {
         case 0:
            throw bindingSupport().notApplicableStateChange(sm, "evict");

         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 23:
         case 24:
         case 29:
         case 30:
         case 31:
         case 32:
            break;

         case 21:
         case 22:
            clearObject(sm, new ClearerStateManager());
            getEventSink().fireDeactivated(this, pc);
            sm.setState((short) 20);
            break;
         case 33:
            sm.errorUnusable();
            break;
         default:
            throw bindingSupport().illegalStateChange(sm, "evict");
      }

   }

   public final void evict(Object pc) {
      if (pc == null)
         return;
      assertTransactionActive();
      evictNoAssert(pc);
   }

   /**
    * Holds syncObject for the whole pass over the map; a state that evict rejects stops the pass.
    */
   public final void evictAll() {
      synchronized (this.syncObject) {
         assertTransactionActive();
         for (Iterator i = map.iterator(); i.hasNext();) {
            LocalStateManager sm = (LocalStateManager) i.next();
            evict(sm);
         }
      }
   }

   public final void evictAll(Collection pcs) {
      assertTransactionActive();
      for (Object pc : pcs)
         if (pc != null)
            evictNoAssert(pc);
   }

   public final void evictAll(Object[] pcs) {
      assertTransactionActive();
      if (pcs == null)
         return;
      for (int i = 0; i < pcs.length; i++)
         if (pcs[i] != null)
            evictNoAssert(pcs[i]);
   }

   /**
    * Objects without a state manager of their own are ignored; one owned by another manager is
    * rejected.
    */
   private void evictNoAssert(Object pc) {
      LocalStateManager sm = getStateManagerForFCO(pc);
      if (sm != null) {
         assertPersManager(sm);
         evict(sm);
      }
   }

   /**
    * Returns the same object as bindingSupport().
    */
   public final BindingSupport exception() {
      return bindingSupport;
   }

   /**
    * Gets the key object from a <code>PersistenceCapable</code> object using a
    * <code>KeyExtractor</code> callback.
    *
    * @param keyExtractor  the KeyExtractor
    * @param obj           the PersistenceCapable
    * @return the key
    */
   public Object extract(Object keyExtractor, Object obj) {
      // When the object has no state manager, a temporary one is installed just for the extractor
      // call and removed in finally, so the object is not left bound even if extraction throws.
      PersistenceCapable pc1 = cast2persistent(obj);
      LocalStateManager sm = getStateManager(pc1);
      Object key = null;
      if (sm == null) {
         // create a temporary state manager for the extraction call.
         sm = new LocalPersistenceManager$1(pc1, this,this);
         pc1.jdoReplaceStateManager(sm);
         try {
            key = ((KeyExtractor)keyExtractor).extract(sm);
         }
         finally {
            pc1.jdoReplaceStateManager(null);
         }
      }
      else
         key = ((KeyExtractor)keyExtractor).extract(sm);
      return key;
   }

   // A callback (hereIsStateManager) is used to find the state manager.
   private final LocalStateManager findStateManager(PersistenceCapable pc1) {
      // First asks through this manager's own lookup. If the object names another manager, the
      // lookup is repeated under that manager's monitor and must succeed there, so a foreign state
      // manager is returned. It returns null when the object reports no manager, or reports this
      // one while no state manager answers.
      LocalPersistenceManager pm = null;
      synchronized (this.syncObject) {
         this.lookingFor = null;
         this.myPc = pc1;
         pm = (LocalPersistenceManager) this.myPc.jdoGetPersistenceManager();
         if(pm == this) // there is state manager
            return this.lookingFor;
         if(pm == null)
            return null;
      }

      LocalStateManager sm;
      synchronized (pm.syncObject) {
         pm.lookingFor = null;
         pm.myPc = pc1;
         LocalPersistenceManager found = (LocalPersistenceManager) pc1.jdoGetPersistenceManager();
         if(found != pm)
            throw bindingSupport().runtime("Expected PersistenceManager "
                                           + pm + " not found (found: " + found +")");
         if(pm.lookingFor == null)
            throw bindingSupport().runtime("StateManager not found");
         sm = pm.lookingFor;
      }
      return sm;
   }

   /**
    * Ends the object's part in the transaction. With the rollback value 327680 and either restore
    * setting, the snapshot is restored and the state becomes 22; otherwise, without retained
    * values, fields are cleared, the state becomes 20 and the snapshot is dropped. Example: commit
    * with retainValues false gives 20, and rollback with restoreOnAbort true gives 22.
    */
   private void finishTransaction(LocalStateManager sm, int commitOption) {
      PersistenceCapable pc1 = sm.getPersistenceCapable();

      currentTxn.release(sm);

      boolean mustRestore = (currentTxn.getRestoreOnAbort() ||
                             currentTxn.getRestoreNewBoundObjectsOnAbort()) &&
      commitOption == 327680;

      if (mustRestore)
         sm.restoreSnapshot();
      if (!currentTxn.getRetainValues() && !mustRestore) {
         clearObject(sm, clearer);
         getEventSink().fireDeactivated(this, pc1);
         sm.setState((short) 20);
         sm.forgetSnapshot();
      }
      else
         sm.setState((short) 22);
   }

   /**
    * Resolves objects left by provisional persistence: state 2 is flushed, the still-provisional
    * states 5 and 8 are rolled back, 6 and 7 are deleted, and 17 becomes 0. Flag 0x80 decides
    * whether makeFlushedNew sets a lock at all and 0x400 chooses which lock value.
    */
   final void flushOrUndoProvisional(LocalStateManager sm) throws ConstraintViolation {
      short state = sm.getState();
      PersistenceCapable pc1 = sm.getPersistenceCapable();
      switch (state) {

         case 1:
         case 3:
         case 4:
         case 18:
         case 27:
         case 28:
            break;

         case 2: {
            boolean toDB = (currentTxn.getFlags() & 0x80) != 0;
            boolean doLock = toDB && (currentTxn.getFlags() &
                                      0x400) != 0;
            // The state is set to 3 before the lock is taken.
            sm.setState((short) 3);
            makeFlushedNew(sm, toDB, doLock);
            break;
         }

            // roll it back
         case 5:
         case 8:
            rollbackTransaction(sm);
            break;

         case 6:
         case 7:
            deletePersistent(sm);
            break;

         case 17:
            sm.setState((short) 0);
            getEventSink().fireDeactivated(this, pc1);
            break;

         case 33:
            sm.errorUnusable("formerly reachable from persistent object");
            break;

         default:
            throw bindingSupport().illegalStateChange(sm,
                  "Flush or undo provisional makePersistent.");
      }
   }

   /**
    * After a flush, states 3 and 7 begin field tracking, states 11, 16, 19, 28 and 31 need
    * nothing, and any other state throws.
    */
   final void flushTransaction(LocalStateManager sm) {
      sm.getPersistenceCapable();

      switch (sm.getState()) {
         case 3:
         case 7:
            makeTracked(sm, tracker);
            break;

         case 11:
         case 16:
         case 19:
         case 28:
         case 31:
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm, "flush transaction");
      }
   }

   public AdapterFactory getAdapterFactory() {
      return db.getAdapterFactory();
   }

   /**
    * Returns 0 for null objects and for objects whose manager has no state manager holding exactly
    * them; getIntId behaves the same way.
    */
   public static int getClassId(PersistenceCapable pc) {
      Referencable id = getInternalObjectId(pc);

      return (id == null) ? 0 : id._pt_getClassId();
   }

   public final ClassManager getClassManager() {
      return classMgr;
   }

   final ClassMetaData getClassMetaData(LocalStateManager sm) {
      int classId = sm.getClassId();

      return classMgr.getClassMetaData(classId);
   }

   public final ClassMetaData getClassMetaData(PersistenceCapable pc) {
      return classMgr.getClassMetaData(pc);
   }

   /**
    * A stored creation time of 0 yields null.
    */
   public final Date getCreationTime() {
      long time = db.getCreationTime();

      return (time == 0) ? null : new Date(time);
   }

   public final LocalDatabase getDatabase() {
      return db;
   }

   public final EventSink getEventSink() {
      return eventSink;
   }

   public final Extent getExtent(Class lowerBoundClass, boolean subclasses) {
      return new JDOExtent(lowerBoundClass, this, subclasses);
   }

   public final Extent getExtent(String lowerBoundClass, boolean subclasses) {
      return new JDOExtent(lowerBoundClass, this, subclasses);
   }

   public final boolean getIgnoreCache() {
      assertOpened();
      return ignoreCache;
   }

   public static int getIntId(PersistenceCapable pc) {
      Identifiable id = getInternalObjectId(pc);

      return (id == null) ? 0 : id._pt_getLVal();
   }

   /**
    * Finds the id through the object's own manager, so it works for objects of any
    * LocalPersistenceManager; the state manager itself serves as the id. Null, unmanaged objects
    * and objects whose state manager holds a different object give null.
    */
   public static final Referencable getInternalObjectId(PersistenceCapable pc) {
      if (pc == null)
         return null;
      LocalPersistenceManager pm = (LocalPersistenceManager) pc.jdoGetPersistenceManager();
      if (pm != null) {
         LocalStateManager sm = pm.getStateManagerForFCO(pc);

         return sm;
      }

      return null;
   }

   public final LocalPersManagerFactory getLocalPersistenceManagerFactory() {
      return myPersistenceManagerFactory;
   }

   public static long getLongId(PersistenceCapable pc) {
      return LookupObjectId.toLong(getInternalObjectId(pc));
   }

   public final boolean getMultithreaded() {
      assertOpened();
      return multithreaded;
   }

   /**
    * Creates an instance of the id's class, binds it to a fresh state manager in state 20 and puts
    * it straight into the map, firing activated with false. register is bypassed, so no conflict
    * check happens; all callers hold syncObject.
    */
   private final PersistenceCapable getNewObject(Referencable id) {
      int clsId = id._pt_getClassId();
      PersistenceCapable pc = getClassManager().newInstance(clsId, null);
      LocalStateManager sm = createStateManager(id, pc);

      sm.setState((short) 20);
      map.put(sm);
      getEventSink().fireActivated(this, pc, false);
      return pc;
   }

   /**
    * Returns the mapped object for the id, or creates one in state 20 without reading it.
    */
   public final PersistenceCapable getObject(Referencable id) {
      synchronized (this.syncObject) {
         LocalStateManager sm = map.get(id);

         if (sm == null)
            return getNewObject(id);
         return sm.getPersistenceCapable();
      }
   }

   /**
    * Without validation it behaves like getObject and needs no transaction. With validation a new
    * object is retrieved and a known non-transactional one is read, so both paths need an active
    * transaction.
    */
   private final Object getObjectById(Referencable id, boolean validate) {
      if (!validate)
         return getObject(id);

      synchronized (this.syncObject) {
         LocalStateManager sm = getStateManagerById(id);
         PersistenceCapable pc;
         if (sm == null) {
            assertTransactionActive();
            pc = getNewObject(id);
            retrieve(pc);
         }
         else {
            if (!sm.isTransactional(null)) {
               assertTransactionActive();
               readInsideTxn(sm);
            }

            pc = sm.getPersistenceCapable();
         }
         return pc;
      }
   }

   /**
    * Referencable is tested first, so an id implementing both types takes that path.
    */
   public final Object getObjectById(Object objectId, boolean validate) {
      assertOpened();
      if (objectId instanceof Referencable)
         return getObjectById((Referencable) objectId, validate);
      else if (objectId instanceof Identifiable)
         return getObjectById(validate, (Identifiable) objectId);
      else
         throw bindingSupport().canRetryRuntime("not an object id " + objectId);
   }

   /**
    * An id not yet mapped always needs an active transaction. Without validation a reference from
    * the database cache is used directly when present; otherwise the transaction resolves the id.
    * A known object is read only when validation is asked for and it is not transactional.
    */
   private final Object getObjectById(boolean validate, Identifiable identifiable) {
      synchronized (this.syncObject) {
         LocalStateManager sm = getStateManagerById(identifiable);

         PersistenceCapable pc;
         if (sm == null) {
            assertTransactionActive();
            if (!validate && databaseCache != null) {
               Referencable ref = databaseCache._isCached(identifiable);

               if (ref != null)
                  return getNewObject(ref);
            }
            pc = getNewObject(currentTxn._resolveObjectId(identifiable));
            if (validate)
               retrieve(pc);
         }
         else {
            if (validate && !sm.isTransactional(null)) {
               assertTransactionActive();
               readInsideTxn(sm);
            }

            // returns the object already in the heap.
            pc = sm.getPersistenceCapable();
         }
         return pc;
      }
   }

   /**
    * Returns null for null and non-persistent objects instead of throwing.
    */
   public final Object getObjectId(Object pc1) {
      assertOpened();
      if (pc1 == null || !(pc1 instanceof PersistenceCapable))
         return null;
      return (cast2persistent(pc1).jdoGetObjectId());
   }

   /**
    * The argument is only checked against null; every other class gets the same id class, loaded
    * once and kept in the static field.
    */
   public final Class getObjectIdClass(Class cls) {
      if (cls == null)
         return null;

      return (lookupReferenceClass != null)
             ? lookupReferenceClass
             : ((lookupReferenceClass =
                loadClass("com.midaza.rt.db.LookupReference")));
   }

   /**
    * Finds the object's state manager, rejects one owned by another manager unless its state is 0,
    * and prefers this manager's map entry for the same id. If none exists a new state manager is
    * created, reusing the id only when its long value is positive. The object's monitor is taken
    * before syncObject.
    */
   public final LocalStateManager getOrCreateStateManager(PersistenceCapable param_pc) {
      LocalStateManager sm = null;
      synchronized (param_pc) {
         synchronized (this.syncObject) {
            sm = findStateManager(param_pc);
            if(sm != null && sm.getState() != 0 && sm.getLocalPersistenceManager() != this)
               throw bindingSupport().illegalPersistenceManager(param_pc);

            Referencable id = (sm != null) ? sm.getInternalObjectId(param_pc) : null;
            if (id != null)
               sm = map.get(id);
            if (sm == null) {
               if (id == null || (id._pt_getLVal() <= 0 &&
                                  id._pt_getLVal() <= 0))
                  sm = createStateManager(param_pc);
               else
                  sm = createStateManager(id, param_pc);
               if (sm == null)
                  throw bindingSupport().internal("could not create state manager for pc:" + param_pc, null);
            }
         }
      }

      return sm;
   }


   /**
    * The factory's transaction properties are cloned, so later changes on the transaction do not
    * reach the factory's copy.
    */
   private final LocalTransaction getOrCreateTransaction() {
      synchronized (this.syncObject) {
         if (currentTxn == null) {
            currentTxn = (LocalTransaction)
                         (db.getAdapterFactory().makeTransaction(db, this));
            currentTxn.setProperties((Properties)
                                     myPersistenceManagerFactory.getTransactionProperties().clone());
         }
         return currentTxn;
      }
   }

   public PersistenceManagerFactory getPersistenceManagerFactory() {
      assertOpened();
      return myPersistenceManagerFactory;
   }

   /**
    * getPersistentCleans returns the objects in the set and getPersistentCleansSM their state
    * managers.
    */
   public Collection getPersistentCleans() {
      return myPersistentCleans.getPCSnapshotOfContent();
   }

   public Collection getPersistentCleansSM() {
      return myPersistentCleans.getSnapshotOfContent();
   }

   final InsertedObjectsCollector getProvisionalPersistenceCollector() {
      return reachabilityCollector;
   }

   final LocalStateManager getStateManager(Object obj) {
      return getStateManager(cast2persistent(obj));
   }

   // get the state manager.
   public final LocalStateManager getStateManager(PersistenceCapable pc1) {
      LocalStateManager sm = null;

      if (pc1 == null)
         return null;

      synchronized (this.syncObject) {
         this.lookingFor = null;
         this.myPc = pc1;
         pc1.jdoGetPersistenceManager();
         sm = this.lookingFor;
      }
      return sm;
   }

   final LocalStateManager getStateManagerById(Identifiable id) {
      synchronized (this.syncObject) {
         LocalStateManager sm = map.get(id);

         return sm;
      }
   }

   /**
    * Returns sm only when it holds exactly this object, so an object carrying a borrowed state
    * manager gets null.
    */
   final LocalStateManager getStateManagerForFCO(Object param_pc) {
      LocalStateManager sm = getStateManager(param_pc);

      if (sm != null && sm.getPersistenceCapable() == param_pc)
         return sm;
      return null;
   }

   /**
    * Runs the same lookup for each element, skipping non-persistent objects and those with no
    * state manager reporting here, so the array can be shorter than the input.
    */
   private final LocalStateManager[] getStateManagers(Iterator i) {
      ArrayList s = new ArrayList();
      synchronized (this.syncObject) {
         for (; i.hasNext();) {
            Object obj = i.next();

            if (!(obj instanceof PersistenceCapable)) // ignore invalid object.
               continue;
            this.lookingFor = null;
            this.myPc = (PersistenceCapable) obj;
            this.myPc.jdoGetPersistenceManager();
            if(this.lookingFor != null)
               s.add(this.lookingFor);
         }
      }
      LocalStateManager[] array = new LocalStateManager[s.size()];
      s.toArray(array);
      return array;
   }
   /**
    * Exposes the monitor so other code can lock it; findStateManager takes another manager's
    * monitor through the field directly.
    */
   public Object getSyncObject(){
       return this.syncObject;
   }
   /**
    * Can be null before the first transaction is created, unlike currentTransaction.
    */
   public final LocalTransaction getTransaction() {
      return currentTxn;
   }

   public final Object getTransactionalObjectId(Object pc1) {
      return getObjectId(pc1);
   }

   /**
    * Gets the User Object which is associated with
    * the <code>PersistenceManager</code> instance.
    *
    * @return User Object
    */
   public final Object getUserObject() {
      assertOpened();
      return myUserObject;
   }

   /**
    * True whenever a database cache exists, regardless of the transaction's cache settings.
    */
   public boolean hasActiveCacheEnabled() {
      return (databaseCache != null);
   }

   public boolean hasShadowDatabaseEnabled() {
      assertOpened();
      return getDatabase().hasShadowDatabaseEnabled();
   }

   /**
    * Callback target of the lookup; a report for any object other than myPc is ignored, so it
    * cannot fill lookingFor by mistake.
    */
   final void hereIsStateManager(LocalStateManager sm, PersistenceCapable pc) {
      synchronized (this.syncObject) {
         if (this.myPc == pc)
            this.lookingFor = sm;
      }
   }

   /**
    * forCursors selects a strong map that keeps enlisted objects alive; otherwise a weak map is
    * used.
    */
   void initPersistentCleans(boolean forCursors) {
      if (forCursors)
         myPersistentCleans = WeakReferences.createStrongIdMap();
      else
         myPersistentCleans = WeakReferences.createWeakIdMap();
   }

   public final boolean isAlive(Identifiable id) {
      synchronized (this.syncObject) {
         return (map.get(id) != null);
      }
   }

   /**
    * Same preconditions as cacheTryRead, but only asks the cache and does not fill sm.
    */
   private final boolean isCached(LocalStateManager sm) {
      if (databaseCache == null || currentTxn.hasIgnoreCacheRead()) {
         return false;
      }

      return databaseCache.isCached(sm);
   }

   public final boolean isClosed() {
      return isClosed;
   }

   public final boolean isReusable() {
      return isReusable;
   }

   /**
    * Moves pending states to flushed ones: 2 to 3, 6 to 7 and 30 to 31 through makeFlushedNew, 10
    * to 11 through makeFlushedDirty, 15 to 16 and 18 to 19 through makeFlushedDeleted, and 27 to
    * 28 with no further step. Already flushed states are left alone.
    */
   final void makeFlushed(LocalStateManager sm, boolean toDB, boolean doLock) {
      switch (sm.getState()) {
         case 2:
            sm.setState((short) 3);
            makeFlushedNew(sm, toDB, doLock);
            break;

         case 3:
         case 7:
         case 11:
         case 16:
         case 19:
         case 21:
         case 31:
            // already flushed
            break;

         case 6:
            sm.setState((short) 7);
            makeFlushedNew(sm, toDB, doLock);
            break;

         case 10:
            sm.setState((short) 11);
            makeFlushedDirty(sm, doLock);
            break;

         case 15:
            sm.setState((short) 16);
            makeFlushedDeleted(sm);
            break;

         case 18:
            sm.setState((short) 19);
            makeFlushedDeleted(sm);
            break;

         case 27:
            sm.setState((short) 28);
            break;

         case 30:
            sm.setState((short) 31);
            makeFlushedNew(sm, toDB, doLock);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().notApplicableStateChange(sm, "makeFlushed");
      }
   }

   private void makeFlushedDeleted(LocalStateManager sm) {
      // nothing to do
   }

   /**
    * With doLock the lock value 64 is removed from the object; without it nothing changes.
    */
   private void makeFlushedDirty(LocalStateManager sm, boolean doLock) {
      if (doLock)
         currentTxn.unsetLock(sm, (short) 64);
   }

   /**
    * Sets lock value 16 when doLock is true and 64 otherwise, and only when toDB is true.
    */
   private void makeFlushedNew(LocalStateManager sm, boolean toDB, boolean doLock) {
      if (toDB) {
         currentTxn.setLock(sm, doLock
                                ? (short) 16
                                : (short) 64, false);
      }
   }

   /**
    * State 21 becomes 22 and state 23 becomes 0 with a deactivated event; states 20 and 22 are
    * kept, and new and provisional states are rejected.
    */
   final void makeNontransactional(LocalStateManager sm) {
      short state = sm.getState();
      PersistenceCapable pc = sm.getPersistenceCapable();

      switch (state) {
         case 0:
         case 1:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 29:
         case 30:
         case 31:
         case 32:
            throw bindingSupport().notApplicableStateChange(sm,
                  "makeNontransactional");

         case 20:
         case 22:
            // already nontransactional
            break;

         case 21:
            sm.setState((short) 22);
            break;

         case 23:
            sm.setState((short) 0);
            getEventSink().fireDeactivated(this, pc);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm,
                  "makeNontransactional");
      }
   }

   /**
    * Null objects and objects without a state manager of their own are ignored.
    */
   public final void makeNontransactional(Object pc) {
      assertTransactionActive();
      if (pc == null)
         return;
      LocalStateManager sm = getStateManagerForFCO(pc);
      if (sm == null)
         return;
      makeNontransactional(sm);
   }

   /**
    * Each element passes through makeNontransactional(Object), which requires an active
    * transaction although this method itself checks only that the manager is open.
    */
   public final void makeNontransactionalAll(Collection pcs) {
      assertOpened();
      for (Object pc : pcs)
         makeNontransactional(pc);
   }

   public final void makeNontransactionalAll(Object pcs[]) {
      assertOpened();
      if (pcs == null)
         return;
      int max = pcs.length;

      for (int i = 0; i < max; i++)
         makeNontransactional(pcs[i]);
   }

   /**
    * Prepares objects for writing: 1 and 4 go to 2, 5 and 8 to 6, 9 and 12 to 10, 29 and 32 to 30,
    * 13 and 14 to 15, 17 to 18, and 26 to 27. The preStore hook on the dirty and new paths may
    * throw ConstraintViolation.
    */
   final void makePending(LocalStateManager sm) throws ConstraintViolation {
      switch (sm.getState()) {

         case 1:
         case 4:
            makePendingNew(sm, (short) 2);
            break;

         case 2:
         case 10:
         case 15:
         case 18:
         case 21:
         case 30:
            // nothing is to be done
            break;

         case 5:
         case 8:
            makePendingNew(sm, (short) 6);
            break;

         case 9:
         case 12:
            makePendingDirty(sm, (short) 10);
            break;

         // The bookkeeper is told before the state changes here, while makePendingNew and
         // makePendingDirty set the state first and restore it on failure.
         case 13:
         case 14:
            makePendingDeleted(sm);
            sm.setState((short) 15);
            break;

         case 17:
            sm.setState((short) 18);
            break;

         case 26:
            makePendingDeleted(sm);
            sm.setState((short) 27);
            break;

         case 29:
         case 32:
            makePendingDirty(sm, (short) 30);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().notApplicableStateChange(sm, "makePending");
      }
   }

   private void makePendingDeleted(LocalStateManager sm) {
      Bookkeeper book = currentTxn.getBookkeeper();
      book.handlePending(sm);
      book.deletePending(sm);
   }

   /**
    * Runs the preStore hook and the pre-write event before changing anything, then sets the new
    * state and records the update; if tracking or the bookkeeper throws, finally puts the old
    * state back. Example: from state 9 with a failing updatePending, sm ends in 9 again.
    */
   private void makePendingDirty(LocalStateManager sm, short newState) throws ConstraintViolation {
      Bookkeeper book = currentTxn.getBookkeeper();

      book.handlePending(sm);

      PersistenceCapable pc = sm.getPersistenceCapable();

      bindingSupport().preStore(pc);
      getEventSink().firePreWrite(this, pc, false);

      short oldState = sm.getState(); // if we need to restore it

      sm.setState(newState);

      boolean pending = false;

      try {
         conditionallyMakeTracked(sm);
         book.updatePending(sm);
         pending = true;
      }
      finally {
         if (!pending)
            sm.setState(oldState);
      }
   }

   /**
    * Same pattern as makePendingDirty, but fires the pre-write event with true and records the
    * object through insertPendingNew.
    */
   private void makePendingNew(LocalStateManager sm, short newState) throws ConstraintViolation {
      Bookkeeper book = currentTxn.getBookkeeper();

      book.handlePending(sm);

      PersistenceCapable pc = sm.getPersistenceCapable();

      bindingSupport().preStore(pc);
      getEventSink().firePreWrite(this, pc, true);

      short oldState = sm.getState(); // if we need to restore it

      sm.setState(newState);

      boolean pending = false;

      try {
         conditionallyMakeTracked(sm);
         book.insertPendingNew(sm);
         pending = true;
      }
      finally {
         if (!pending)
            sm.setState(oldState);
      }
   }

   /**
    * Binds the object to the transaction as new: state 1, or 4 with tracking when new bound
    * objects are restored on abort; it is marked for insert and registered. States 6 and 7 are
    * raised to 2 and 3. Returns true only when the state changed.
    */
   final boolean makePersistent(LocalStateManager sm, boolean reachable) {
      switch (sm.getState()) {

         case 0:
         case 5:
         case 8:
         case 19:
         case 23:
         case 24:
         case 28: {
            LocalTransaction txn = this.currentTxn;
            if (txn.getRestoreNewBoundObjectsOnAbort()) {
               sm.setState((short) 4);
               makeTracked(sm, tracker);
            }
            else
               sm.setState((short) 1);
            txn.bind(sm);
            txn.getBookkeeper().markForInsert(sm);
            register(sm);
            if (reachable)
               makeReachableProvisionallyPersistent(sm);
            return true;
         }

         case 1:
         case 2:
         case 3:
         case 4:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 20:
         case 21:
         case 22:
         case 29:
         case 30:
         case 31:
         case 32:
            // nothing is to be done
            return false;

         case 6:
            sm.setState((short) 2);
            return true;

         case 7:
            sm.setState((short) 3);
            return true;

         case 33:
            sm.errorUnusable();
            return false;

         default:
            throw bindingSupport().illegalStateChange(sm, "makePersistent");
      }
   }

   /**
    * Returns the argument unchanged, also for null.
    */
   public final Object makePersistent(Object pc1) {
      assertTransactionActive();
      if (pc1 != null)
         makePersistentNoAssert(pc1, true);
      return pc1;
   }

   public final Collection makePersistentAll(Collection pcs) {
      assertTransactionActive();
      for (Object pc2 : pcs)
         if (pc2 != null)
            makePersistentNoAssert(pc2, true);
      return pcs;
   }

   public final Object[] makePersistentAll(Object[] pcs) {
      assertTransactionActive();
      for (int i = 0; i < pcs.length; i++)
         if (pcs[i] != null)
            makePersistentNoAssert(pcs[i], true);
      return pcs;
   }

   /**
    * Rejects non-persistent objects through cast2persistent, holding the object's monitor while
    * the state manager is found and changed.
    */
   final void makePersistentNoAssert(Object pc1, boolean reachable) {
      synchronized (pc1) {
         PersistenceCapable pc2 = cast2persistent(pc1);
         makePersistent(getOrCreateStateManager(pc2), reachable);
      }
   }

   public final LocalStateManager makePersistentNoAssertGetStateManager(PersistenceCapable pc, boolean reachable) {
      synchronized(pc){
         LocalStateManager sm = getOrCreateStateManager(pc);
         makePersistent(sm, reachable);
         return sm;
      }
   }

   /**
    * Only states 0, 23 and 24 become provisional, as state 5, or 8 with tracking when new bound
    * objects are restored on abort; only this path checks for an active transaction. The object is
    * registered and marked for provisional insert.
    */
   final boolean makeProvisionallyPersistent(LocalStateManager sm) {
      switch (sm.getState()) {
         case 0:
         case 23:
         case 24:

            // move it to provisional new.
            assertTransactionActive();
            if (currentTxn.getRestoreNewBoundObjectsOnAbort()) {
               sm.setState((short) 8);
               makeTracked(sm, tracker);
            }
            else
               sm.setState((short) 5);
            currentTxn.bind(sm);
            currentTxn.getBookkeeper().markForProvisionalInsert(sm);
            register(sm);
            return true;

         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 29:
         case 30:
         case 31:
         case 32:
            return false;

         // The message marks the unusable object as reached from a persistent one.
         case 33:
            sm.errorUnusable("reachable from persistent object.");
            return false;

         default:
            throw bindingSupport().illegalStateChange(sm,
                  "make provisionally persistent");
      }
   }

   final boolean makeProvisionallyPersistent(PersistenceCapable pc) {
      return makeProvisionallyPersistent(getOrCreateStateManager(pc));
   }

   protected final Query makeQuery() {
      return QueryFactory.makeQuery(this);
   }

   protected final Query makeQuery(Object pc) {
      return QueryFactory.makeQuery(this, pc);
   }

   private final void makeReachableProvisionallyPersistent(LocalStateManager sm) {
      reachabilityCollector.collect(sm);
   }

   /**
    * Installs tracking on the slot numbers the class manager gives for the object's metadata.
    */
   private void makeTracked(LocalStateManager sm, MakeTrackedStateManager tracker) {
      PersistenceCapable pc = sm.getPersistenceCapable();
      tracker.makeTracked(pc, sm, getClassManager().getSlotNums(getClassMetaData(sm)));
   }

   /**
    * State 0 becomes 23. State 22 is read and then set to 21 even under an optimistic transaction,
    * where readInsideTxn leaves 22 unread. Every other state except 33 throws, including 21.
    */
   private void makeTransactional(LocalStateManager sm) {
      short state = sm.getState();
      sm.getPersistenceCapable();
      switch (state) {
         case 0:
            sm.setState((short) 23);
            break;
         case 22:
            readInsideTxn(sm);
            sm.setState((short) 21);
            break;
         case 33:
            sm.errorUnusable();
            break;
         default:
            throw bindingSupport().illegalStateChange(sm, "makeTransactional");
      }
   }

   public final void makeTransactional(Object pc) {
      if (pc == null)
         return;
      assertTransactionActive();
      makeTransactionalNoAssert(pc);
   }

   public final void makeTransactionalAll(Collection pcs) {
      assertTransactionActive();
      for (Object pc1 : pcs)
         makeTransactionalNoAssert(pc1);
   }

   public final void makeTransactionalAll(Object pcs[]) {
      assertTransactionActive();
      if (pcs == null)
         return;
      int max = pcs.length;

      for (int i = 0; i < max; i++)
         makeTransactionalNoAssert(pcs[i]);
   }

   private void makeTransactionalNoAssert(Object pc) {
      LocalStateManager sm = getOrCreateStateManager(cast2persistent(pc));

      makeTransactional(sm);
   }

   /**
    * States 20 to 22 go to 0, which lets deactivate drop them from the map; states 0, 23 and 24
    * are left alone.
    */
   final void makeTransient(LocalStateManager sm) {
      short state = sm.getState();
      PersistenceCapable pc = sm.getPersistenceCapable();

      switch (state) {
         case 0:
         case 23:
         case 24:
            break;

         case 20:
         case 21:
         case 22:
            sm.setState((short) 0);
            getEventSink().fireDeactivated(this, pc);
            deactivate(sm);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm, "makeTransient");
      }

   }

   public final void makeTransient(Object pc) {
      assertOpened();
      makeTransientNoAssert(pc);
   }

   public final void makeTransientAll(Collection pcs) {
      assertOpened();
      for (Object pc1 : pcs)
         makeTransientNoAssert(pc1);
   }

   public final void makeTransientAll(Object pcs[]) {
      assertOpened();
      int max = pcs.length;

      for (int i = 0; i < max; i++)
         makeTransientNoAssert(pcs[i]);
   }

   private void makeTransientNoAssert(Object pc) {
      if (pc == null)
         return;
      LocalStateManager sm = getStateManagerForFCO(pc);

      if (sm == null) {
         return;
      }

      makeTransient(sm);
   }

   /**
    * Only states 20 and 21 may become 33; replace calls this after swapping the old state manager
    * out of the map.
    */
   final void makeUnusable(LocalStateManager sm) {
      short state = sm.getState();

      switch (state) {

         case 20:
         case 21:
            sm.setState((short) 33);
            break;
         default:
            throw bindingSupport().illegalStateChange(sm, "makeUnusable");
      }
   }

   /**
    * A class that the factory cannot load becomes an internal error instead of a checked
    * exception.
    */
   public final Object newArray(ClassMetaData meta, int lengths) {
      try {
         return Array.newInstance(myPersistenceManagerFactory.loadUserClass(
               meta.getName()), lengths);
      }
      catch (ClassNotFoundException e) {
         throw bindingSupport().internal("Could not find class " +
                                         meta.getName(), e);
      }
   }

   /**
    * idClass is not used; the id is built from the string alone.
    */
   public final Object newObjectIdInstance(Class idClass,
                                           String value) {
      return LookupObjectId.make(value);
   }

   /**
    * newQuery(Object) also copies ignoreCache, so every query built here starts with this
    * manager's setting.
    */
   public final Query newQuery() {
      assertOpened();

      Query q = makeQuery();

      q.setIgnoreCache(ignoreCache);
      return q;
   }

   public final Query newQuery(Class queryClass) {
      Query query = newQuery();

      query.setClass(queryClass);
      return query;
   }

   public final Query newQuery(Class queryClass, String filter) {
      Query query = newQuery();

      query.setClass(queryClass);
      query.setFilter(filter);
      return query;
   }

   public final Query newQuery(Class queryClass, Collection candidates) {
      Query query = newQuery();

      query.setClass(queryClass);
      query.setCandidates(candidates);
      return query;
   }

   public final Query newQuery(Class queryClass, Collection candidates, String filter) {
      Query query = newQuery();

      query.setClass(queryClass);
      query.setCandidates(candidates);
      query.setFilter(filter);
      return query;
   }

   public final Query newQuery(Object obj) {
      assertOpened();

      Query q = makeQuery(obj);

      q.setIgnoreCache(ignoreCache);
      return q;
   }

   /**
    * The full JDOQL name is compared exactly and the short name without case; OQL needs a string
    * query and any other language is rejected as retryable.
    */
   public final Query newQuery(String type, Object obj) {
      // query language is JDOQL
      if (type.equals("javax.jdo.query.JDOQL") ||
          type.equalsIgnoreCase("jdoql")) {
         return newQuery(obj);
      }
      // query language is OQL
      else if (type.equals("org.odmg.OQL")) {
         if (!(obj instanceof String)) {
            throw bindingSupport().canRetryRuntime("Wrong query type " + obj.getClass().getName() + "expected java.lang.String");
         }
         else {
            return new OQLQuery(this, (String) obj);
         }
      }
      else {
         throw bindingSupport().canRetryRuntime("Unsupported query language: " + type);
      }
   }

   /**
    * Sets no candidate class, unlike the overload with a filter.
    */
   public final Query newQuery(Extent collection) {
      Query query = newQuery();

      query.setCandidates(collection);
      return query;
   }

   public final Query newQuery(Extent collection, String filter) {
      Query query = newQuery();

      query.setClass(collection.getCandidateClass());
      query.setCandidates(collection);
      query.setFilter(filter);
      return query;
   }

   /**
    * Any failure to load or instantiate the class, including a missing no-argument constructor,
    * becomes the binding's unsupported-type error.
    */
   private Object newTrackedInstance(String className) {
      Object inst = null;

      try {
         Class clazz = Class.forName(className);
         inst = clazz.newInstance();
      }
      catch(Exception e) {
         throw exception().unsupportedType(className);
      }
      return inst;
   }

   // fill with data
   final void read(LocalStateManager sm) {
      // Takes the inside path while a transaction is active or finishing.
      if (currentTxn != null && currentTxn.isActiveOrFinishing())
         readInsideTxn(sm);
      else
         readOutsideTxn(sm);
   }

   /**
    * Without array reads each state manager is read alone, last to first. Otherwise those accepted
    * by checkReadInsideTxn are kept and the rest are read alone and set to null. Example: with
    * five entries and two accepted, three are read singly and a two-element array in reverse index
    * order goes to arrayRead; when all five are accepted the original array is passed.
    */
   protected final void readAll(LocalStateManager[] sms) {
      LocalTransaction txn = this.getTransaction();

      if (!txn.hasArrayRead())
         for (int i = sms.length - 1; i >= 0; i--)
            readInsideTxn(sms[i]);
      else {
         int size = 0;

         for (int i = sms.length - 1; i >= 0; i--)
            if (checkReadInsideTxn(sms[i]))
               ++size;
            else {
               readInsideTxn(sms[i]);
               sms[i] = null;
            }

         if (size > 0) {
            if (size != sms.length) {
               LocalStateManager[] sms2 =
                     new LocalStateManager[size];
               int k = 0;

               for (int j = sms.length - 1; j >= 0; j--)
                  if (sms[j] != null)
                     sms2[k++] = sms[j];
               sms = sms2;
            }
            txn.arrayRead(sms); // now, prepare for the array read.
         }
      }
   }

   /**
    * Reads only where needed: state 20 always, and 22 only when the transaction is not optimistic,
    * ending in 22 if optimistic and 21 otherwise. State 13 is read into 14, and 13, 14 and 26 are
    * allowed only with flag 0x100000; null is ignored.
    */
   public final void readInsideTxn(LocalStateManager sm) {
      if (sm == null)
         return;
      short newState;

      switch (sm.getState()) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 21:
         case 23:
         case 24:
         case 29:
         case 30:
         case 31:
         case 32:
            // no-op.
            break;

         case 13:
            if ((currentTxn.getFlags() & 0x100000) == 0)
               throw bindingSupport().illegalStateChange(sm,
                     "read (pessimistic)");
            doReadInsideTxn(sm, (short) 14);
            break;

         case 14:
         case 26:
            // let it be in this state.
            if ((currentTxn.getFlags() & 0x100000) == 0)
               throw bindingSupport().illegalStateChange(sm,
                     "read (pessimistic)");
            break;

         case 22:
            // An optimistic transaction keeps state 22 without reading; otherwise control
            // continues into case 20.
            if (currentTxn.getOptimistic())
               break;
            // FALL THROUGH

         case 20:
            newState = currentTxn.getOptimistic()
                       ? (short) 22
                       : (short) 21;
            doReadInsideTxn(sm, newState);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm,
                  "read (pessimistic)");
      }
   }

   /**
    * Nothing is read outside a transaction: states 0 and 22 pass and every other state except 33
    * throws.
    */
   private final void readOutsideTxn(LocalStateManager sm) {
      switch (sm.getState()) {
         case 0:
         case 22:
            break;
         case 33:
            sm.errorUnusable();
            break;
         default:
            throw bindingSupport().illegalStateChange(sm, "read (outside Transaction)");
      }
   }

   /**
    * Rereads states 9, 11, 12, 21 and 22 and sets 21 or 22 by the transaction's optimistic
    * setting; states 0, 23 and 24 are rejected and the other listed states are left alone.
    */
   private final void refresh(LocalStateManager sm) {
      short newState;

      switch (sm.getState()) {
         case 0:
         case 23:
         case 24:
            throw bindingSupport().notApplicableStateChange(sm, "refreshPessimistic");

         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 29:
         case 31:
         case 32:
            break;

         case 9:
         case 11:
         case 12:
         case 21:
         case 22:
            newState = currentTxn.getOptimistic()
                       ? (short) 22
                       : (short) 21;
            doReadInsideTxn(sm, newState);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm, "refresh");
      }
   }

   /**
    * Null is ignored; an object without a state manager of its own is rejected.
    */
   public final void refresh(Object pc1) {
      if (pc1 == null)
         return;
      assertTransactionActive();
      LocalStateManager sm = getStateManagerForFCO(pc1);

      if (sm == null) {
         throw bindingSupport().notApplicableStateChange(sm, "refresh");
      }
      else
         refresh(sm);
   }

   public final void refreshAll() {
      synchronized (this.syncObject) {
         assertTransactionActive();
         for (Iterator i = map.iterator(); i.hasNext();) {
            LocalStateManager sm = (LocalStateManager) i.next();
            refresh(sm);
         }
      }
   }

   public final void refreshAll(Collection pcs) {
      assertTransactionActive();
      for (Object pc : pcs)
         refresh(pc);
   }

   public final void refreshAll(Object pcs[]) {
      assertTransactionActive();
      if (pcs == null)
         return;
      int max = pcs.length;

      for (int i = 0; i < max; i++)
         refresh(pcs[i]);
   }

   /**
    * The state manager itself is the lookup key. Registering the same state manager twice does
    * nothing, a different one for the same id is a transaction conflict, and a new entry fires
    * activated with true.
    */
   private final void register(LocalStateManager sm) {
      synchronized (this.syncObject) {
         LocalStateManager sm2 = map.get(sm);

         if (sm == sm2)
            return;
         if (sm2 != null)
            throw bindingSupport().transactionConflict(sm.getPersistenceCapable());
         map.put(sm);
         eventSink.fireActivated(this, sm.getPersistenceCapable(), true);
      }
   }

   /**
    * Exchanges an object for another object with the same object id.
    * The state manager of the old object becomes unusable.
    *
    * @param orig The object to replace.
    * @param dup  The new object.
    */
   public final void replace(PersistenceCapable orig,
                             PersistenceCapable dup) {
      // The old object must be in state 21. The new state manager shares its reference and is set
      // to 21 so a snapshot of the old object can be taken, then it is write-locked, marked for
      // replace and set to 9. The map entry is swapped before the old state manager is made
      // unusable.
      synchronized (this.syncObject) {
         LocalStateManager stateManager = getStateManagerForFCO(orig);

         if (stateManager == null) {
            throw bindingSupport().runtime(
                  "Old object has no state manager");
         }
         if (stateManager.getState() != 21) {
            throw bindingSupport.illegalStateChange(stateManager,
                  "Cannot exchange object");
         }

         LocalStateManager newStateManager =
               createStateManager(stateManager.getRef(), dup);

         newStateManager.setState((short) 21);

         if (currentTxn.getRestoreOnAbort())
            newStateManager.takeSnapshot(orig);

         assertTransactionActive();

         currentTxn.writeLock(newStateManager);
         currentTxn.getBookkeeper().markForReplace(stateManager,
               newStateManager);

         newStateManager.setState((short) 9);
         getEventSink().firePreModify(this,
                                      newStateManager.getPersistenceCapable());
         map.drop(stateManager);
         map.put(newStateManager);
         makeUnusable(stateManager);
      }
   }

   /**
    * Gets the object for an object id, resolving the id in the current
    * transaction when the object is not yet known.
    *
    * @param objectId The object id.
    * @return The object, retrieved.
    */
   public final PersistenceCapable retrieve(Identifiable objectId) {
      // A Referencable id goes straight to getObject; any other id is looked up in the map and
      // resolved by the current transaction only when missing, so currentTxn must exist then. The
      // object is not read here.
      if (objectId instanceof Referencable)
         return getObject((Referencable) objectId);

      synchronized (this.syncObject) {
         LocalStateManager sm = map.get(objectId);

         return (sm == null)
                ? getObject(currentTxn._resolveObjectId(objectId))
                : sm.getPersistenceCapable();
      }
   }

   /**
    * Requires an open manager and an active or finishing transaction; null is ignored.
    */
   public final void retrieve(Object pc) {
      if (pc == null)
         return;
      assertTransactionActiveOrFinishing();
      retrieveNoAssert(pc);
   }

   public void retrieveAll(Collection pcs) {
      if (pcs == null)
         return;
      retrieveAll(pcs.iterator());
   }

   /**
    * The flag is not used; the same holds for the array overload.
    */
   public void retrieveAll(Collection pcs, boolean flags) {
      retrieveAll(pcs);
   }

   /**
    * Collects the state managers and reads them under a single hold of syncObject.
    */
   private final void retrieveAll(Iterator i) {
      synchronized (this.syncObject) {
         assertTransactionActiveOrFinishing();
         LocalStateManager[] sms = getStateManagers(i);
         readAll(sms);
      }
   }

   public void retrieveAll(Object pcs[]) {
      if (pcs == null)
         return;
      retrieveAll(new ArrayIterator(pcs));
   }

   public void retrieveAll(Object pcs[], boolean flags) {
      retrieveAll(pcs);
   }

   /**
    * An object with no state manager reporting here gives null, which readInsideTxn ignores.
    */
   protected void retrieveNoAssert(Object pc) {
      if (pc == null)
         return;
      LocalStateManager sm = getStateManager(pc);

      readInsideTxn(sm);
   }

   /**
    * Collects objects whose state manager belongs to another transaction while holding syncObject,
    * then awakes them after releasing it, which keeps the object-then-syncObject lock order that
    * awake uses.
    */
   public final void reuseObjects() {
      ArrayList pcs = new ArrayList();
      synchronized (this.syncObject) {
         LocalTransaction txn = currentTxn;

         for (Iterator i = map.iterator(); i.hasNext();) {
            LocalStateManager sm = (LocalStateManager) i.next();
            PersistenceCapable pc = sm.getPersistenceCapable();

            if (sm.getTransaction() != txn) {
               pcs.add(pc);
            }
         }
      }
      for (Iterator i = pcs.iterator(); i.hasNext();)
         awake(i.next());
   }

   /**
    * Undoes one nesting level. Each changed object gets its snapshot back if it has one; otherwise
    * states 1 to 8, 17 to 19 and 26 to 32 become 0, states 9 to 16 and 21 become 22 or 20 by the
    * retain-values setting, and 24 and 25 become 23. Nothing is deactivated, so all objects stay
    * in the map.
    */
   final void rollbackNestingLevel(LocalStateManager sm) {
      short state = sm.getState();
      PersistenceCapable pc = sm.getPersistenceCapable();
      switch (state) {
         case 0:
         case 20:
         case 22:
         case 23:
            // nothing has been modified by txn
            break;

         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 17:
         case 18:
         case 19:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
            if (!sm.restoreSnapshot()) {
               sm.setState((short) 0);
               getEventSink().fireDeactivated(this, pc);
            }
            break;

         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 21:
            if (!sm.restoreSnapshot()) {
               if (currentTxn.getRetainValues()) {
                  sm.setState((short) 22);
               }
               else {
                  // no retain: must discard it.
                  getEventSink().fireDeactivated(this, pc);
                  sm.setState((short) 20);
               }
            }
            break;

         case 24:
         case 25:
            if (!sm.restoreSnapshot()) {
               sm.setState((short) 23);
            }
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm, "rollback nesting level");
      }
   }

   /**
    * Undoes the transaction for one object. States 10 to 16 and the group that is restored or set
    * to 0 are removed from the cache; states 9 and 21 keep their cache entry. States 9 to 16 and
    * 21 go through finishTransaction with 327680, which may restore snapshots, and the restored
    * group is deactivated, leaving the map only if it ended in 0.
    */
   final void rollbackTransaction(LocalStateManager sm) {
      switch (sm.getState()) {
         case 0:
         case 20:
         case 22:
         case 23:
            break;

         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 17:
         case 18:
         case 19:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
            cacheDelete(sm);
            if (!sm.restoreSnapshot())
               sm.setState((short) 0);
            deactivate(sm);
            break;

         case 9:
            finishTransaction(sm, 327680);
            break;

         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            cacheDelete(sm);
            finishTransaction(sm, 327680);
            break;

         case 21:
            finishTransaction(sm, 327680);
            break;

         case 24:
         case 25:
            if (!sm.restoreSnapshot())
               sm.setState((short) 23);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            // An unknown state is removed from the cache before the error is raised.
            cacheDelete(sm);
            throw bindingSupport().illegalStateChange(sm,
                  "rollback transaction");
      }
   }

   /**
    * Must be called before any operation that fires events.
    */
   public final void setEventSink(EventSink sink) {
      eventSink = sink;
   }

   /**
    * Sets the ignoreCache flag.
    * @param flag  the ignoreCache flag value
    */
   public final void setIgnoreCache(boolean flag) {
      assertOpened();
      ignoreCache = flag;
   }

   /**
    * Sets the multithreaded flag.
    *
    * @param flag the multithreaded flag value
    */
   public final void setMultithreaded(boolean flag) {
      // Only stored and reported by getMultithreaded; no locking here depends on it.
      multithreaded = flag;
   }

   /**
    * A manager that is not reusable also clears its map in clear().
    */
   public final void setReusable(boolean flag) {
      isReusable = flag;
   }

   /**
    * Sets the User Object which is associated with
    * the <code>PersistenceManager</code>.
    *
    * @param userObject the User Object.
    */
   public final void setUserObject(Object userObject) {
      assertOpened();
      myUserObject = userObject;
   }

   /**
    * Reads currentTxn once into a local, so the null check and the use see the same value.
    */
   public String toString() {
      String state;

      if (isClosed)
         state = "closed";
      else {
         String pmFactory =
               myPersistenceManagerFactory.toString();
         LocalTransaction currentTxn = this.currentTxn;

         state = pmFactory +
                 ((currentTxn == null)
                  ? " (no txn)" : " " + currentTxn.toString());
      }

      return "PersistenceManager of " + state;
   }

   /**
    * Handles a write to a field inside a transaction. States 20 and 22 are write-locked and read
    * first, and the switch works on the state the read left. Persistent states go to 9, new ones
    * to 1, 5 or 29, marked for update with a snapshot when the restore settings ask; 23 and 25 go
    * to 24 with an unconditional snapshot, and writes in states 2 and 10 are refused.
    */
   final void writeFieldInTransaction(LocalStateManager sm) {
      short state = sm.getState();

      assertTransactionActive();
      boolean updated = false;

      // explicity lock now!
      if (state == 20 ||
          state == 22) {
         currentTxn.writeLock(sm);
         // The flag stops the later case from taking the write lock a second time.
         updated = true;

         readInsideTxn(sm);

         // Example: state 20 in a non-optimistic transaction reads into 21, so the case for 21
         // takes a snapshot if restoreOnAbort is set, then marks the update and sets 9; in an
         // optimistic one it reads into 22 and goes straight to the update.
         state = sm.getState();
      }

      switch (state) {
         case 0:
         case 1:
         case 5:
         case 9:
         case 24:
         case 29:
            break; // nothing to be done

         case 2:
         case 10:
            throw bindingSupport().runtime("Modification of other persistent objects not allowed during commit.");

         case 3:
            if (currentTxn.getRestoreNewBoundObjectsOnAbort())
               sm.takeSnapshot();
            sm.setState((short) 29);
            currentTxn.getBookkeeper().markForUpdate(sm);
            getEventSink().firePreModify(this, sm.getPersistenceCapable());
            break;

         case 4:
            if (currentTxn.getRestoreNewBoundObjectsOnAbort())
               sm.takeSnapshot();
            sm.setState((short) 1);
            currentTxn.getBookkeeper().markForUpdate(sm);
            getEventSink().firePreModify(this, sm.getPersistenceCapable());
            break;

         case 6:
         case 7:
            if (currentTxn.getRestoreNewBoundObjectsOnAbort())
               sm.takeSnapshot();
            sm.setState((short) 5);
            currentTxn.getBookkeeper().markForUpdate(sm);
            getEventSink().firePreModify(this, sm.getPersistenceCapable());
            break;

         // Unlike states 6 and 7, state 8 fires no pre-modify event and is marked for provisional
         // insert rather than update, and only when new bound objects are restored on abort.
         case 8:
            if (currentTxn.getRestoreNewBoundObjectsOnAbort())
               sm.takeSnapshot();
            sm.setState((short) 5);
            if (currentTxn.getRestoreNewBoundObjectsOnAbort())
               currentTxn.getBookkeeper().markForProvisionalInsert(sm);
            break;

         case 20:
            readInsideTxn(sm);
            // FALL THROUGH
         case 12:
         case 21:
            if (currentTxn.getRestoreOnAbort())
               sm.takeSnapshot();
            // FALL THROUGH
         case 11:
         case 22:
            // lock the object
            if (!updated)
               currentTxn.writeLock(sm);
            currentTxn.getBookkeeper().markForUpdate(sm);
            sm.setState((short) 9);

            getEventSink().firePreModify(this, sm.getPersistenceCapable());
            break;

         case 23:
         case 25:
            sm.takeSnapshot();
            sm.setState((short) 24);
            currentTxn.getBookkeeper().markForInsert(sm);
            break;

         case 31:
            currentTxn.getBookkeeper().markForUpdate(sm);
            sm.setState((short) 29);
            getEventSink().firePreModify(this, sm.getPersistenceCapable());
            break;

         case 32:
            if (currentTxn.getRestoreOnAbort())
               sm.takeSnapshot();
            currentTxn.getBookkeeper().markForUpdate(sm);
            sm.setState((short) 29);
            getEventSink().firePreModify(this, sm.getPersistenceCapable());
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm,
                  "write field inside transaction");
      }
   }

   /**
    * Writes a field outside a transaction.
    * @param sm    the local state manager
    */
   final void writeFieldOutsideTransaction(LocalStateManager sm) {
      // if a current transaction
      if (getTransaction() != null && !getTransaction().getNontransactionalWrite() ||
            // if no current transaction but default is false
          getTransaction() == null &&
          !myPersistenceManagerFactory.getNontransactionalWrite()) {
         // Non-transactional writes are allowed only when the current transaction permits them,
         // or, with no transaction yet, when the factory does.
         throw bindingSupport().noActiveTransaction(sm);
      }
      // else go on
      switch (sm.getState()) {
         case 0:
         case 22:
         case 23:
            break;

         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 21:
         case 24:
         case 29:
         case 30:
         case 31:
         case 32:
            throw bindingSupport().notApplicableStateChange(sm,
                  "write field outside a transaction.");

         // A permitted non-transactional write moves state 20 to 22; states written inside a
         // transaction are rejected.
         case 20:
            sm.setState((short) 22);
            break;

         case 33:
            sm.errorUnusable();
            break;

         default:
            throw bindingSupport().illegalStateChange(sm,
                  "write field outside a transaction.");
      }
   }

   /**
    * Collector behind makeReachableProvisionallyPersistent: each visited object gets a state
    * manager if needed and is made provisionally persistent, and the visit reports whether its
    * state changed.
    */
   class ProvisionalPersistenceCollector extends InsertedObjectsCollector {
      public ProvisionalPersistenceCollector() {
         super(LocalPersistenceManager.this, true);
      }

      protected boolean visitFCO(PersistenceCapable pc) {
         LocalStateManager sm = getOrCreateStateManager(pc);

         return makeProvisionallyPersistent(sm);
      }
   }

   // JDO 2 methods. Those without a counterpart here throw the binding's unsupported exception;
   // fetch plans are not supported, so their useFetchPlan flag is ignored.

   public final void addInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener,
                                                  Class[] classes) {
      // This and the other unsupported calls below throw without changing any state.
      throw bindingSupport().unsupported("addInstanceLifecycleListener");
   }

   public final void checkConsistency() {
      throw bindingSupport().unsupported("checkConsistency");
   }

   public final Object detachCopy(Object pc) {
      throw bindingSupport().unsupported("detachCopy");
   }

   public final Collection detachCopyAll(Collection pcs) {
      throw bindingSupport().unsupported("detachCopyAll");
   }

   public final Object[] detachCopyAll(Object[] pcs) {
      throw bindingSupport().unsupported("detachCopyAll");
   }

   /**
    * Creates the transaction if needed and lets it flush.
    */
   public final void flush() {
      ((LocalTransaction) currentTransaction()).flush();
   }

   public final javax.jdo.datastore.JDOConnection getDataStoreConnection() {
      throw bindingSupport().unsupported("getDataStoreConnection");
   }

   /**
    * Always false, while setDetachAllOnCommit throws.
    */
   public final boolean getDetachAllOnCommit() {
      return false;
   }

   /**
    * Includes subclasses.
    */
   public final Extent getExtent(Class pcClass) {
      return getExtent(pcClass, true);
   }

   public final javax.jdo.FetchPlan getFetchPlan() {
      throw bindingSupport().unsupported("getFetchPlan");
   }

   /**
    * Always validates, so an object that must be read needs an active transaction.
    */
   public final Object getObjectById(Object oid) {
      return getObjectById(oid, true);
   }

   /**
    * The key's string form becomes the id; the class is not used.
    */
   public final Object getObjectById(Class cls, Object key) {
      return getObjectById(newObjectIdInstance(cls, key), true);
   }

   /**
    * Resolves ids one at a time in order; the first failure aborts the whole call.
    */
   public final Collection getObjectsById(Collection oids, boolean validate) {
      ArrayList result = new ArrayList(oids.size());
      for (Iterator i = oids.iterator(); i.hasNext();)
         result.add(getObjectById(i.next(), validate));
      return result;
   }

   public final Collection getObjectsById(Collection oids) {
      return getObjectsById(oids, true);
   }

   /**
    * The result is a plain Object array built from the list.
    */
   public final Object[] getObjectsById(Object[] oids, boolean validate) {
      return getObjectsById(java.util.Arrays.asList(oids), validate).toArray();
   }

   public final Object[] getObjectsById(Object[] oids) {
      return getObjectsById(oids, true);
   }

   public final javax.jdo.datastore.Sequence getSequence(String name) {
      throw bindingSupport().unsupported("getSequence");
   }

   public final Object getUserObject(Object key) {
      throw bindingSupport().unsupported("getUserObject(Object)");
   }

   public final void makeTransient(Object pc, boolean useFetchPlan) {
      makeTransient(pc);
   }

   public final void makeTransientAll(Collection pcs, boolean useFetchPlan) {
      makeTransientAll(pcs);
   }

   public final void makeTransientAll(Object[] pcs, boolean useFetchPlan) {
      makeTransientAll(pcs);
   }

   public final Object newInstance(Class pcClass) {
      throw bindingSupport().unsupported("newInstance");
   }

   public final Query newNamedQuery(Class cls, String queryName) {
      throw bindingSupport().unsupported("newNamedQuery");
   }

   /**
    * As JDO 1 callers got it, the string goes to newQuery(Object).
    */
   public final Query newQuery(String query) {
      // A JDOQL string therefore reaches makeQuery(Object) directly, not through newQuery(String,
      // Object).
      return newQuery((Object) query);
   }

   /**
    * The key is taken in its string form.
    */
   public final Object newObjectIdInstance(Class idClass, Object key) {
      return newObjectIdInstance(idClass, key.toString());
   }

   public final Object putUserObject(Object key, Object value) {
      throw bindingSupport().unsupported("putUserObject");
   }

   public final void refreshAll(javax.jdo.JDOException jdoe) {
      throw bindingSupport().unsupported("refreshAll(JDOException)");
   }

   public final void removeInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener) {
      throw bindingSupport().unsupported("removeInstanceLifecycleListener");
   }

   public final Object removeUserObject(Object key) {
      throw bindingSupport().unsupported("removeUserObject");
   }

   public final void retrieve(Object pc, boolean useFetchPlan) {
      retrieve(pc);
   }

   public final void setDetachAllOnCommit(boolean flag) {
      throw bindingSupport().unsupported("setDetachAllOnCommit");
   }
}
