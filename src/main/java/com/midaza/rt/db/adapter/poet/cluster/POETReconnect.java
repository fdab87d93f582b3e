/*
 * Creates the reconnect-aware database wrappers and recovers a lost database connection, using a
 * process-wide reader/writer mutex from POETDatabase: every factory method holds the shared side
 * while it constructs, and recovery holds the exclusive side. The factories for collections,
 * extents and object sets retry after a failure by passing the exception to tryReconnect, which
 * runs handleDisconnect only when the binding support classifies it as a disconnect.
 * handleDisconnect serializes recovery on the database object, lets listeners veto it, and repeats
 * reconnectDatabase while listeners ask to continue. reconnectDatabase registers transaction locks
 * and watches on a native reconnect handle, performs the native reconnect, then begins the active
 * transactions again. init must supply the database before the other methods are used.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ReconnectMethods;
import com.midaza.rt.backend.poet.TransactionMethods;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.EventSink;
import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.JDOExtent;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.MultiVMEventSink;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.db.PersistenceManagerAdapter;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.TransactionAdapter;
import com.midaza.rt.db.adapter.poet.ExceptionConverter;
import com.midaza.rt.db.adapter.poet.POETBlob;
import com.midaza.rt.db.adapter.poet.POETCollection;
import com.midaza.rt.db.adapter.poet.POETCollectionOfEmbedded;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectReader;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectWriter;
import com.midaza.rt.db.adapter.poet.POETObjectSet;
import com.midaza.rt.db.adapter.poet.POETQuery;
import com.midaza.rt.db.adapter.poet.POETTransaction;
import com.midaza.rt.db.adapter.poet.Progress;
import com.midaza.rt.db.adapter.poet.ReconnectAdapter;
import com.midaza.rt.db.adapter.poet.Watch;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps the creation of reconnecting adapters into a shared lock;
 * this enables clustering recovery that needs to have exclusive access to all data structures.
 */
public class POETReconnect implements ReconnectAdapter {

	
	/**
	 * Native reconnect handle; 0 means none is allocated. allocHandle sets it and freeHandle
	 * returns it to 0, and reconnectDatabase treats a nonzero value as left over from an earlier
	 * failed attempt.
	 */
	private int reconnectHdl  = 0;
    private POETDatabase poetDb = null;
    /**
     * Wall-clock time at which the most recent reconnect attempt ended; handleDisconnect compares
     * it with its own entry time to detect an attempt made by another thread. It and the next two
     * fields are written only while the poetDb monitor and the exclusive lock are held.
     */
    private long timeOfLastReconnectTry = 0;
    private boolean lastReconnectSucceeded = false;
    /**
     * Failure from the latest attempt, passed as the cause to threads that reuse that attempt's
     * outcome.
     */
    private Throwable lastException = null;
    private int numFailedReconnects = 0;
    /**
     * Nesting depth of preReconnect, used to reject a reconnect started from inside a disconnect
     * listener.
     */
    private int recursionCount = 0;
        
	private static final int OBJECT_WATCH = 0;
    private static final int EXTENT_WATCH = 1;
    private static final int ROOT_WATCH = 2;

        

	public static int count = 1;
	/**
	 * Bit flags for reconnect and reconnectDatabase, combined with OR; for example 1|2|4 = 7
	 * requests the full restore that handleDisconnect uses.
	 */
	public static final int RESTORE_TRANSACTIONS = 1;
	public static final int RESTORE_LOCKS = 2;
	public static final int RESTORE_WATCHES = 4;
	

	
	/**
	 * Obtains a native reconnect handle bound to the database's native handle, converting library
	 * failures into the binding's runtime exceptions.
	 */
	private void allocHandle() {
		try {
			reconnectHdl = ReconnectMethods._construct(poetDb.getHdl());
		}
		catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}


	private BindingSupport bindingSupport() {
		return poetDb.getLocalPersManagerFactory().bindingSupport();
	}


	/**
	 * Checks if a transaction can be restored.
	 */
	static boolean canRestore(POETTransaction tx) {
		// Restorable only if none of the bits of mask 0x201c0 are set in the flags and the
		// transaction has not been flushed; the cast requires tx to be a ReconnectingTransaction.
		return (tx.getFlags() & 0x201c0) == 0 &&
			   !((ReconnectingTransaction)tx).isFlushed();
	}


	private void exclusiveLockBegin() {
		// Writer side of the static reconnect mutex shared by all instances; it excludes every
		// factory method, since each holds the reader side while constructing.
		POETDatabase.getReconnectMutex().beginWrite();
	}
	
	private void exclusiveLockEnd() {
		POETDatabase.getReconnectMutex().endWrite();
	}

    
    private void freeHandle() {
    	// Does nothing when no handle is held, so it can run inside reconnectDatabase and again in
    	// the callers' finally blocks. The field is cleared only after the native destruct
    	// succeeds.
    	if (reconnectHdl != 0) {
    		try {
    			ReconnectMethods._destruct(reconnectHdl);
    			reconnectHdl = 0;
    		}
    		catch (LibraryRuntimeException ex) {
    			throw ExceptionConverter.convert(ex, bindingSupport());
    		}   		
    	}
    }



	/**
     * If we run into connection problems this method tries to reconnect to the database.
     */
    boolean handleDisconnect(RuntimeException ex) {
        // Taken before waiting for the monitor and the lock, so any attempt that ends while this
        // thread waits carries a later timestamp.
        long tryEntry = System.currentTimeMillis();
        synchronized (poetDb) {
            exclusiveLockBegin();
            try {
                // Example: this thread enters at 1000 ms and blocks while another thread's attempt
                // ends at 1005 ms; 1005 > 1000, so that outcome is reused instead of reconnecting
                // again. Equal timestamps do not count as newer and lead to a fresh attempt.
                if (timeOfLastReconnectTry > tryEntry) {
                    // Some other thread has already tried to reconnect.
                    if (!lastReconnectSucceeded) {
                        throw bindingSupport().disconnected(
                            null,
                            "Implicit reconnect has failed from other thread ",
                            (Exception) lastException);
                    }
                    return true; // Our connection is fine now.                
                }
                int tries = 0;
                // Notify the listeners; they may abort the reconnect.
                preReconnect(ex);
                try {
                    boolean rThrow;
                    // Repeats while the failure listeners return true; the loop is left only by
                    // the success return or by a thrown exception.
                    do {
                        LocalPersManagerFactory mgrFact = poetDb.getLocalPersManagerFactory();
                        EventSink eventSink = mgrFact.getEventSink(); 
                        try {
                            // Assume the disconnect will be fixed this time ...
                            lastException = null;
                            lastReconnectSucceeded = false;
                            // ... and reconnect database.
                            reconnectDatabase("", false, RESTORE_TRANSACTIONS | RESTORE_LOCKS | RESTORE_WATCHES);
                            lastReconnectSucceeded = true;
                            // If everything succeeded, we are done.
                            bindingSupport().reconnectSucceeded(mgrFact);
                            eventSink.fireReconnectSucceeded(mgrFact, ex);
                            return true;
                        }
                        catch (RuntimeException e) {
                            lastException = e;
                            numFailedReconnects++;
                            // reconnect failed, check if recovery has to be continued.
                            rThrow = eventSink.fireReconnectFailed(mgrFact, ex, e);
                            if (!rThrow) {
                                // throw exception to indicate that the database is disconnected.
                                throw bindingSupport().disconnected(
                                    null,
                                    "Implicit reconnect failed",
                                    e);                               
                            }
                        }
                        finally {
                            // Set after success and after each failure, so waiting threads compare
                            // against the end of the latest attempt.
                            timeOfLastReconnectTry = System.currentTimeMillis(); 
                        }
                    } while (rThrow);
                } finally {
                    // Releases any handle left by a failed attempt before the exclusive lock is
                    // dropped.
                    freeHandle();
                }

            } finally {
                exclusiveLockEnd();
            }
        }
        // The loop exits only by return or throw; Java still requires the method to end with one
        // of them.
        throw bindingSupport().internal("POETReconnect.handleDisconnect: Unreachable code.", null);
    }
        
    /**
     * Most members dereference this database, so it must be set before they are called.
     */
    public void init(POETDatabase poetDb) {
        this.poetDb = poetDb;
    }


    public POETBlob makeBlob(LocalPersistenceManager poetPMgr, short type) {
        // The shared lock keeps construction from overlapping a reconnect while letting
        // constructions on other threads run in parallel.
        sharedLockBegin();
        try {
            return new ReconnectingBlob(poetPMgr, type);
        }
        finally {
            sharedLockEnd();
        }
    }



    public POETCollection makeCollection(LocalPersistenceManager poetPMgr, int elementTypeId, int initSize) {
    	POETTransaction orgTx = (POETTransaction)poetPMgr.getTransaction();
    	// a transaction that cannot be restored gets no retry
    	if (!canRestore(orgTx)) {
    		sharedLockBegin();
    		try {
    			return new ReconnectingCollection(poetPMgr, elementTypeId, initSize);
    		}
    		finally {
    			sharedLockEnd();
    		}
    	}
        // The loop ends only when construction succeeds or tryReconnect throws.
        while (true) {
            try {
                sharedLockBegin();
                try {
                	return new ReconnectingCollection(poetPMgr, elementTypeId, initSize);
                }
                finally {
                    sharedLockEnd();
                }
            }
            catch (RuntimeException ex) {
            	// next try
            	tryReconnect(ex);
            }
        }
    }


    public POETCollectionOfEmbedded makeCollectionOfEmbedded(int elementTypesPTClassId, String elementClassName, LocalStateManager parentSM) {
        sharedLockBegin();
        try {
            return new ReconnectingCollectionOfEmbedded(poetDb, elementTypesPTClassId, elementClassName, parentSM);
        }
        finally {
            sharedLockEnd();
        }
    }


    public POETEmbeddedObjectReader makeEmbeddedReader(ClassMetaData dbPtClsMetaData) {
        sharedLockBegin();
        try {
            return new ReconnectingEmbeddedReader(poetDb, dbPtClsMetaData);
        }
        finally {
            sharedLockEnd();
        }
    }


    public POETEmbeddedObjectWriter makeEmbeddedWriter(ClassMetaData dbPtClsMetaData) {
        sharedLockBegin();
        try {
            return new ReconnectingEmbeddedWriter(poetDb, dbPtClsMetaData);
        }
        finally {
            sharedLockEnd();
        }
    }


    public ExtentAdapter makeExtent(PersistenceManagerAdapter persistenceManager, String candidateClassName, boolean subClasses) {
    	while (true) {
    		try {
    			// Construction also holds the database monitor that handleDisconnect takes; the
    			// catch lies outside the synchronized block, so the monitor is released before
    			// tryReconnect runs.
    			synchronized (poetDb) {
    				sharedLockBegin();
    				try {
    					return new ReconnectingExtent((LocalPersistenceManager)persistenceManager, candidateClassName, subClasses);
    				}
    				finally {
    					sharedLockEnd();
    				}
    			}
    		}
    		catch (RuntimeException ex) {
    			// let's try the reconnect code.
    			tryReconnect(ex);
    		}
    	}
    }


    public ObjectReader makeObjectReader(ClassMetaData cmd) {
        sharedLockBegin();
        try {
            return new ReconnectingObjectReader(poetDb, cmd);
        }
        finally {
            sharedLockEnd();
        }
    }


    public POETObjectSet makeObjectSet(LocalPersistenceManager poetPMgr, int elementTypeId) {
        // Same retry loop as makeCollection, applied whatever the state of the transaction.
        while (true) {
            try {
                sharedLockBegin();
                try {
                    return new ReconnectingObjectSet(poetPMgr, elementTypeId);
                }
                finally {
                    sharedLockEnd();
                }            
            }
            catch (RuntimeException ex) {
                // next try
                tryReconnect(ex);  
            }
        }
    }


    public ObjectWriter makeObjectWriter(ClassMetaData dbPtClsMetaData) {
        sharedLockBegin();
        try {
            return new ReconnectingObjectWriter(poetDb, dbPtClsMetaData);
        }
        finally {
            sharedLockEnd();
        }
    }


    public Progress makeProgress(POETDatabase source, Object resource) {
        sharedLockBegin();
        try {
            return new ReconnectingProgress(source, resource);
        }
        finally {
            sharedLockEnd();
        }
    }


    public POETQuery makeQuery(LocalPersistenceManager poetPMgr) {
        sharedLockBegin();
        try {
            return new ReconnectingQuery(poetPMgr);
        }
        finally {
            sharedLockEnd();
        }
    }


    /**
     * The parameter shadows the field; the cast requires the adapter to be a POETDatabase.
     */
    public TransactionAdapter makeTransaction(DatabaseAdapter poetDb) {
    	sharedLockBegin();
    	try {
    		return new ReconnectingTransaction((POETDatabase) poetDb);
    	}
    	finally {
    		sharedLockEnd();
    	}
    }


    public TransactionAdapter makeTransaction(DatabaseAdapter poetDb, PersistenceManagerAdapter persistenceManager) {
		sharedLockBegin();
		try {
			return new ReconnectingTransaction((POETDatabase) poetDb, (LocalPersistenceManager)persistenceManager);
		}
		finally {
			sharedLockEnd();
		}
    }


    public Watch makeWatch(POETDatabase source, Object resource, int eventKind) {
        sharedLockBegin();
        try {
            return new ReconnectingWatch(source, resource, eventKind);
        }
        finally {
            sharedLockEnd();
        }
    }


    private void preReconnect(Exception ex) {
        // This runs under the poetDb monitor and the exclusive lock, so a nonzero depth means a
        // listener on the same thread started another reconnect; that is rejected rather than
        // nested.
        if (recursionCount > 0) {
            throw bindingSupport().runtime("Recursion detected. Database operations are not allowed in ReconnectListener");
        }
        else {
            recursionCount++;
            try {
            	LocalPersManagerFactory mgrFactory = poetDb.getLocalPersManagerFactory();  
                // A false return from the disconnect listeners vetoes the reconnect.
                if (!mgrFactory.getEventSink().fireDisconnected(mgrFactory, ex)) {
                	throw bindingSupport().runtime("Implicit reconnect aborted by ReconnectListener");
                }            
            } finally {
                // Decremented in finally so a throwing listener does not leave the guard set.
                recursionCount--;
            }
        }
    }
    
    
    /**
     * Takes the exclusive lock and reconnects with the caller's flags, without the poetDb monitor,
     * listener notification or retries of handleDisconnect; the handle is released even if
     * reconnectDatabase fails.
     */
    public void reconnect(String name, boolean forceRollback, int flags) {
    	exclusiveLockBegin();
    	try {
    		try {
    			reconnectDatabase(name, forceRollback, flags);
    		}
    		finally {
    			freeHandle();
    		}
    	} 
    	finally {
    		exclusiveLockEnd();
    	}
    }


	private void reconnectDatabase(String name, boolean forceRollback, int flags) {
    	// Example: flags 5 (1|4) restores transactions without locks and restores watches, then
    	// begins the active transactions again after the reconnect.
    	boolean restoreTx = (flags & RESTORE_TRANSACTIONS) != 0;
    	boolean restoreLock = (flags & RESTORE_LOCKS) != 0;
    	boolean restoreWatches = (flags & RESTORE_WATCHES) != 0;
    	// Read from the same bit as restoreTx but not cleared below, so transactions are begun
    	// again even when restoration is skipped on a retry.
    	boolean beginTx = (flags & RESTORE_TRANSACTIONS) != 0;
		// make sure there exists a reconnect handle.
		if (reconnectHdl == 0) {
			allocHandle();
		}
		else {
			// A handle still held comes from an earlier attempt that failed before releasing it,
			// so restoration into it is not repeated.
			restoreTx = false;
			restoreWatches = false;
		}
		if (restoreLock && poetDb.usesExternalLockService()) {
			// don't save locks if an external lock service handles the locks
			restoreLock = false;
		}
		// Locks and watches are registered on the handle before _doReconnect is called with it.
		if (restoreTx) {
            restoreTransactions(restoreLock);
		}
		if (restoreWatches) {
			restoreWatches();
		}
    	try {
    		// A null name reaches the native call as an empty string.
    		if (name == null) {
    			name = "";
    		}
    		// If this fails, the handle is not freed here; a retry reuses it or the caller's
    		// freeHandle releases it.
    		ReconnectMethods._doReconnect(name, forceRollback, reconnectHdl);
    	}
    	catch (LibraryException ex) {
    		throw ExceptionConverter.convert(ex, bindingSupport());
    	}
    	catch (LibraryRuntimeException ex) {
    		throw ExceptionConverter.convert(ex, bindingSupport());
    	}
    	try {
			// Each active transaction with a native handle is begun again, with a shadow batch
			// when it uses one.
			if (beginTx) {
		        Iterator it = poetDb.activeTransactions();
		        while (it.hasNext()) {
		            POETTransaction tx = (POETTransaction) it.next();
		            // the C structure might be null
		            if (tx.getHdl() != 0) {
		                TransactionMethods._begin(tx.getHdl());
		                if (tx.usesShadowBatch()) {
		                	TransactionMethods._beginShadowBatch(tx.getHdl());
		                }
		            }
		        }
			}
    	} finally {
    		// Releases the handle whether or not restarting the transactions succeeds.
    		freeHandle();
    	}    	
    }


    /**
     * When doLocks is set, collects every managed object with lock bits and groups those whose
     * tx.getPtLock result (looked up with bit 0x10 cleared) is nonzero by that result. All
     * collected objects go to one native call with 0, then each group gets its own call with its
     * key. With doLocks false the list is empty and only the call with 0 is made, with zero-length
     * arrays.
     */
    private void restoreObjects(POETTransaction tx, boolean doLocks) {
        Map objectLists = new HashMap();
        Iterator it = tx.getLocalPersistenceManager().allObjectsIterator();
        ArrayList allObjects = new ArrayList();
        while (it.hasNext()) {
            LocalStateManager sm = (LocalStateManager) it.next();
            if (doLocks && sm.getLocks() != 0) {
            	allObjects.add(sm);
            	int ptTxHdl = tx.getPtLock(sm.getLocks() & ~0x10);
            	if (ptTxHdl != 0) {
            		Integer mapKey = new Integer(ptTxHdl);
            		Collection locks = (Collection)objectLists.get(mapKey);
            		if (locks == null) {
            			locks = new ArrayList();
            			objectLists.put(mapKey, locks);
            		}
            		locks.add(sm);
            	}
            }
        }
        // Example: three locked objects, two mapping to 7 and one to 0, give three entries here
        // and one group call for 7 below.
        OIDArray oids = new OIDArray(allObjects);
        // 0 => restore all locks held by tx
        ReconnectMethods._restoreLocks(0, oids.blkIds, oids.lVals, oids.hVals, oids.classIds, poetDb.getHdl(), tx.getHdl(), reconnectHdl);
        oids = null;
        if (doLocks) {
        	for (Iterator entries = objectLists.entrySet().iterator(); entries.hasNext();) {
        		Map.Entry entry = (Map.Entry)entries.next();
        		Integer ptLockHdl = (Integer)entry.getKey();
        		Collection locks = (Collection)entry.getValue();
                oids = new OIDArray(locks);
                locks.clear();
                ReconnectMethods._restoreLocks(ptLockHdl.intValue(), oids.blkIds, oids.lVals, oids.hVals, oids.classIds, poetDb.getHdl(), tx.getHdl(), reconnectHdl);
        	}
        }
    }


    private void restoreTransaction(POETTransaction tx, boolean doLocks) {
        // the C structure might be null
        if (tx.getHdl() != 0) {
            restoreObjects(tx, doLocks);
        }
    }


    /**
     * Restores each active transaction that canRestore accepts, converting native failures; the
     * first failure stops the remaining transactions.
     */
    private void restoreTransactions(boolean doLocks) {
        for (Iterator it = poetDb.activeTransactions(); it.hasNext();) {
            POETTransaction tx = (POETTransaction) it.next();
            // only transactions that can be restored are valid
            if (canRestore(tx)) {
				try {
					long startTime = System.currentTimeMillis();
					restoreTransaction(tx, doLocks);
					long endTime = System.currentTimeMillis();
                } catch (LibraryRuntimeException ex) {
                	throw ExceptionConverter.convert(ex, bindingSupport());
                }
            }
        }
    }


    /**
     * Restores the operation watches with event kind 13 and the concurrency watches with kind 48,
     * both read from the multi-VM sink's resource maps.
     */
    private void restoreWatches() {
        EventSink eventSink = poetDb.getLocalPersManagerFactory().getEventSink();
        // Only a multi-VM event sink holds watches; any other sink has none to restore.
        if (!(eventSink instanceof MultiVMEventSink)) {
            return;
        }
        MultiVMEventSink sink;
        sink = (MultiVMEventSink) eventSink;

        restoreWatches(sink.getOperationsSource2Resource(), 13);
        restoreWatches(sink.getConcurrencySource2Resource(), 48);
    }


    /**
     * Each entry maps a watched resource to its Watch. The resource type selects the native call:
     * a Referencable by its object id, a JDOExtent by its candidate class name, a Class by its
     * name, a String as a root name; a resource of none of these types is skipped.
     */
    private void restoreWatches(Map watches, int eventKind) {
        int numWatches = watches.size();
        ArrayList objectWatches = new ArrayList();
        ArrayList extentWatches = new ArrayList();
        ArrayList rootWatches = new ArrayList();

        for (Iterator it = watches.entrySet().iterator(); it.hasNext();) {
            Map.Entry elem = (Map.Entry) it.next();
            Object resource = elem.getKey();
            Watch watch = null;
            try {
                // A value that is not a Watch ends restoration with a runtime exception naming its
                // class.
                watch = (Watch) elem.getValue();
            } catch (ClassCastException e) {
                throw new RuntimeException("Reconnect internal error: Unexpected resource class " +
                    elem.getValue().getClass().getName() +
                    " for OperationEventSupport");               
            }
            if (resource instanceof Referencable) {
            	Referencable oid = (Referencable)resource;
                ReconnectMethods._restoreObjectWatch(watch.getHdl(), eventKind, oid._pt_getBlkId(), oid._pt_getLVal(), oid._pt_getHVal(), oid._pt_getClassId(), poetDb.getHdl(), reconnectHdl);
            }
            if (resource instanceof JDOExtent) {
                String className = ((JDOExtent) resource).getCandidateClass().getName();
                ReconnectMethods._restoreExtentWatch(watch.getHdl(), eventKind, className, poetDb.getHdl(), reconnectHdl);
            }
            if (resource instanceof Class) {
                String className = ((Class) resource).getName();
                ReconnectMethods._restoreExtentWatch(watch.getHdl(), eventKind, className, poetDb.getHdl(), reconnectHdl);
            }
            if (resource instanceof String) {
            	ReconnectMethods._restoreRootWatch(watch.getHdl(), eventKind, (String)resource, poetDb.getHdl(), reconnectHdl);
            }            
        }
    }

    /**
     * Reader side of the static mutex, held by each factory method during construction.
     */
    void sharedLockBegin() {
        POETDatabase.getReconnectMutex().beginRead();
    }

    void sharedLockEnd() {
        POETDatabase.getReconnectMutex().endRead();
    }


    /**
     * Only exceptions the binding support classifies as disconnects start recovery; others are
     * rethrown unchanged. handleDisconnect either returns after a reconnect or throws, so a normal
     * return tells the caller's loop to try again.
     */
    private void tryReconnect(RuntimeException ex) {
		if (bindingSupport().isDisconnected(ex)) {
			handleDisconnect(ex);
		}
		else {
			throw ex;
		}
    }


    
    /**
     * Parallel arrays of object ids passed to the native lock restore.
     */
    static class OIDArray {
        /**
         * Parallel arrays: entry i of each holds one object's block id, lVal, hVal and class id,
         * in the order put is called.
         */
        int[] blkIds = null;
        int[] lVals = null;
        short[] hVals = null;
        int[] classIds = null;

        /**
         * Allocates zero-filled arrays of the given length; a length of 0 gives empty arrays.
         */
        OIDArray(int fieldValues) {
            blkIds = new int[fieldValues];
            lVals = new int[fieldValues];
            hVals = new short[fieldValues];
            classIds = new int[fieldValues];
        }
        
        /**
         * Fills entries in the collection's iteration order, so index i matches the i-th element.
         */
        OIDArray(Collection sms) {
        	this(sms.size());
        	int i = 0;
        	for (Iterator it = sms.iterator(); it.hasNext(); ++i) {
        		LocalStateManager sm = (LocalStateManager)it.next();
        		put(i, sm);
        	}
        }
        
        void put(int idx, LocalStateManager sm) {
        	// The class id comes from the state manager, whereas the other overload takes it from
        	// the id object.
        	Identifiable oid = sm.getId();
            blkIds[idx] = oid._pt_getBlkId();
            lVals[idx] = oid._pt_getLVal();
            hVals[idx] = oid._pt_getHVal();
            classIds[idx] = sm.getClassId();
        }
        
        void put(int idx, Referencable oid) {
            blkIds[idx] = oid._pt_getBlkId();
            lVals[idx] = oid._pt_getLVal();
            hVals[idx] = oid._pt_getHVal();
            classIds[idx] = oid._pt_getClassId();
        }
    }
    
}
