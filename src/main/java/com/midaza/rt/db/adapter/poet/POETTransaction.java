/*
 * Wraps a native transaction handle behind the LocalTransaction life cycle: begin, commit, abort,
 * checkpoint, flush, locking, seal checks and bulk reads each pass the object ids and the handles
 * of this transaction and its database to TransactionMethods. Every LibraryRuntimeException is
 * turned into a runtime exception through ExceptionConverter. The native handle is built lazily in
 * _begin from the transaction properties, and it stays until terminate destroys it and resets hdl
 * to 0. Lock codes come from the lock-mode properties, which setProperties re-reads each time. The
 * life-cycle calls synchronize on db, and handle creation and unlocking synchronize on syncObj.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.TransactionMethods;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.ExtendedStateManager;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.NativeErrorInfo;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.metadata.GlobalMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

/**
 * Transaction implementation for the POET backend.
 * 
 */
public 
class POETTransaction extends LocalTransaction {
  static final boolean ENABLE_UNLOCK_BUNDLING = false;
  /**
   * Property names read from getProperties(); the lock-mode values must be one of the
   * STR_NONE..STR_EXCLUSIVE names below, matched case-insensitively by mapLockMode(String).
   */
  static final String STR_READ_LOCK_MODE = "readLockMode";
  static final String STR_WRITE_LOCK_MODE = "writeLockMode";
  static final String STR_UPGRADE_LOCK_MODE = "upgradeLockMode";
  static final String STR_DELETE_LOCK_MODE = "deleteLockMode";
  static final String STR_ACCESS_PATTERN_NAME = "accessPatternName";
  static final String STR_ACCESS_PATTERN_BUFFER_SIZE = "accessPatternBufferSize";
  static final String STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE = "accessPatternBufferSwapOutPercentage";
  static final String STR_SHADOW_TXN = "shadowTransaction";
  static final String STR_SHADOW_TXN_DEFAULT = "F";
  static final String STR_MISSING_CC_TXN = "findKeyMissingComponentsFails";
  static final String STR_MISSING_CC_TXN_DEFAULT = "F";
  static final String STR_CURRENT_INDEX = "useCurrentIndexForFilter";
  static final String STR_START_STAMP = "startstamp";
  static final String STR_TIME_STAMP = "timestamp";
  static final String STR_NONE        = "none";
  static final String STR_READvDELETE = "readVDelete";
  static final String STR_READvWRITE = "readVWrite";
  static final String STR_WRITEvWRITE = "writeVWrite";
  static final String STR_DELETEvWRITE = "deleteVWrite";
  static final String STR_DELETEvREAD = "deleteVRead";
  static final String STR_EXCLUSIVE = "exclusive";
  static final String STR_SOF_ROWNUM = "SOF_RowNum";

  /**
   * Native lock codes returned by the mapLockMode overloads; LK_NONE makes _setLock and _unsetLock
   * skip the native call entirely.
   */
  public static final int LK_NONE = 0;
  static final int LK_READvDELETE = 0x476;
  static final int LK_READvWRITE = 0x834;
  static final int LK_WRITEvWRITE = 0x1014;
  static final int LK_DELETEvWRITE = 0x2004;
  static final int LK_DELETEvREAD = 0x4000;
  static final int LK_EXCLUSIVE = 0x8000;

  /**
   * Owning database; its monitor serializes the life-cycle calls, and db.hdl goes with hdl on
   * every native call.
   */
  POETDatabase db;
  private POETNameManager nameManager;
  /**
   * Native transaction handle; 0 means not yet built (or destroyed by terminate), which _begin
   * uses to decide whether to construct one.
   */
  int hdl;
  /**
   * Lock codes taken from the lock-mode properties by initializePOETLocking; they stay 0 until
   * setProperties has run.
   */
  int ptReadLock;
  int ptUpgradeLock;
  int ptWriteLock;
  int ptDeleteLock;
  /**
   * Cached seal from getSeal; 0 means "fetch again", so abort, commit, checkpoint, auto-flush and
   * terminate zero it.
   */
  long seal;

  /**
   * Lock codes for the low explicit modes 1, 2, 4 and 8 in mapLockMode(short) and getPtLock,
   * independent of any properties.
   */
  static int defaultReadLock    = LK_READvWRITE;
  static int defaultUpgradeLock = LK_WRITEvWRITE;
  static int defaultWriteLock   = LK_WRITEvWRITE;
  static int defaultDeleteLock  = LK_DELETEvWRITE;

  static {
    // Registers every property name this transaction reads, so the inherited checker accepts them;
    // a new property must be added here too.
    checker.addValidKeys(new String[] {
        STR_READ_LOCK_MODE, 
        STR_UPGRADE_LOCK_MODE, 
        STR_WRITE_LOCK_MODE, 
        STR_DELETE_LOCK_MODE, 
        STR_ACCESS_PATTERN_NAME,
        STR_ACCESS_PATTERN_BUFFER_SIZE,
        STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE,
        STR_SHADOW_TXN,
        STR_MISSING_CC_TXN,
        STR_SOF_ROWNUM,
        STR_CURRENT_INDEX,
        STR_START_STAMP,
        STR_TIME_STAMP
        });
  }

  /**
   * The "sync" backend property picks the monitor used by syncObj; only "transaction" selects this
   * object, any other value selects the database.
   */
  private static final String SYNC_OBJ_KEY = "sync";
  private static final String SYNC_OBJ_DATABASE = "database";
  private static final String SYNC_OBJ_TRANSACTION = "transaction";
  private static final String SYNC_OBJ_DEFAULT = SYNC_OBJ_TRANSACTION;

  /**
   * Defaults passed unchanged to the native constructor when the access-pattern properties are
   * absent.
   */
  private static final int ACCESS_PATTERN_BUFFER_SIZE_DEFAULT = -2;
  private static final int ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT = -1;
    
  private static final String STR_ACCESS_PATTERN_BUFFER_SIZE_DEFAULT =
    Integer.toString(ACCESS_PATTERN_BUFFER_SIZE_DEFAULT);
  private static final String STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT = 
    Integer.toString(ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT);

  String accessPatternName;
  int accessPatternBufferSize = ACCESS_PATTERN_BUFFER_SIZE_DEFAULT;
  int accessPatternBufferSwapOutPercentage = 
    ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT;
  /**
   * These switches are read only when the native handle is constructed in _begin, so later
   * property changes have no effect until terminate clears hdl.
   */
  boolean usesShadow;
  boolean usesShadowWithIndex;
    boolean usesShadowBatch;
  boolean enableFlush;
  boolean findKeyMissingCCFails;
  /**
   * Monitor guarding handle creation in _begin and native unlocks in _unsetLock; chosen once in
   * init.
   */
  private Object syncObj;
  
  /**
   * Same bit masks that getPtLock applies as literals: 0x870 selects the property-driven modes,
   * 0xf the default-driven ones.
   */
  final int IMPL_LOCK_MASK = 0x870;
  final int EXPL_LOCK_MASK = 0xf;
  
  /**
   * Extent over all objects, built on first _resolveObjectId and dropped in terminate.
   */
  private POETExtent allObjects;

  /**
   * Constructor, for work against a stand alone transaction.
   * @param database    the database to work against.
   */
  protected POETTransaction(POETDatabase database) {
    // No persistence manager is attached in this form.
    super(null);
    init(database);
  }

  /**
   * Constructor, for work in the context of a persistence manager.
   *
   * @param database    the database to work against.
   * @param manager		the persistence manager.
   */
  protected POETTransaction(POETDatabase database, LocalPersistenceManager manager) {
    super(manager);
    init(database);
  }

  // Aborts the native transaction when the level reaches 0.
  // A failure with error -4011 is not propagated.
  //
	protected void _abort() {
    	// Only the outermost level (0) touches the native transaction; nested aborts do nothing
    	// here.
    	synchronized (db) {
    		try {
    	    	if (getLevel() == 0) {
    	    		try {
    				    // Cleared before the native abort so a stale seal is never reused even if
    				    // the abort fails.
    				    seal = 0;
    	      			TransactionMethods._abort(hdl);
    		    		// With a shadow batch open, a second native abort is issued after the
    		    		// first one.
    		    		if (usesShadowBatch) {
    		      			TransactionMethods._abort(hdl);
    		    		}
    	    		}
    	    		catch (LibraryRuntimeException e) {
    	    		    // The error code is found by searching the message text for "-4011"; any
    	    		    // other failure is rethrown and then converted by the outer catch.
    	    		    int pos = e.getMessage().indexOf("-4011");
    	    		    if (pos < 0) throw e; // rethrow unless error -4011
    	    		}
    	    	}
    		}
    		catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
    	    } 
    	}
   }

   // Creates the native transaction handle on first use from the
   // transaction properties, then begins the native transaction.
   //
	protected void _begin() {
    	// Only at level 0 is a native begin issued; inner levels reuse the running native
    	// transaction.
    	synchronized (db) {
    		try {
    	    	if (getLevel() == 0) {
    	    		// Double-checked creation: the first test avoids taking syncObj on every
    	    		// begin, the second prevents two threads from constructing handles.
    	    		if (hdl == 0) {
	    				// Re-check under the sync object lock
    	    				synchronized (syncObj) {
		    				if (hdl == 0) {
    		    		// Non-numeric buffer-size or percentage values make new Integer throw
    		    		// NumberFormatException, which is not a LibraryRuntimeException and so is
    		    		// not converted.
    		    		Properties prop = getProperties();
				    			accessPatternName = prop.getProperty(STR_ACCESS_PATTERN_NAME,
															  null);
				    			accessPatternBufferSize = 
				    				new Integer(prop.getProperty(STR_ACCESS_PATTERN_BUFFER_SIZE,
															  STR_ACCESS_PATTERN_BUFFER_SIZE_DEFAULT))
				    				.intValue();
				    			accessPatternBufferSwapOutPercentage =
				    				new Integer(prop.getProperty(STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE,
															  STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT))
				    				.intValue();
    			    			// The read lock sent to the native constructor is 0 when the
    			    			// database's LSF default package is not this adapter package or
    			    			// the transaction is optimistic; otherwise it is ptReadLock.
    			    			int ptReadLockNew = ptReadLock;
    		    				if (!db.getLSFDefaultPackage().equals("com.midaza.rt.db.adapter.poet")
											|| isOptimistic())
    			        			ptReadLockNew = 0;	// allow optimistic
    	    						// The two flag bits come from getFlags(): 0x40000 enables
    	    						// flushing and 0x80000 selects shadow-with-index.
    	    						enableFlush = (getFlags() & 0x40000) != 0;
    	    						usesShadow = prop.getProperty(STR_SHADOW_TXN, STR_SHADOW_TXN_DEFAULT).equalsIgnoreCase("true");
    	    						usesShadowWithIndex = (getFlags() & 0x80000) != 0;
				    				// A shadow batch is used when flushing is enabled, or when
				    				// shadowTransaction is "true" and auto-flush is positive; e.g.
				    				// shadowTransaction=TRUE with getAutoFlush()==5 gives true.
				    				usesShadowBatch = (enableFlush || ((usesShadow) && (getAutoFlush() > 0)));
	        			    		findKeyMissingCCFails = prop.getProperty(STR_MISSING_CC_TXN, STR_MISSING_CC_TXN_DEFAULT).equalsIgnoreCase("true");
                              // The reconnect flag passed below is set when the database has a
                              // reconnect adapter.
                              boolean reconnect = db.getReconnectAdapter() != null;
	        			    		
	        			            boolean startStamp = false;
	        			            boolean timestamp = false;
	        			    		
	        			            if (prop != null) {
	        			              String value = prop.getProperty(STR_START_STAMP);
	        			              if ((value != null) && (value.equalsIgnoreCase("true"))) {
	        			                startStamp = true;
	        			              }
	        			              value = prop.getProperty(STR_TIME_STAMP);
	        			              if ((value != null) && (value.equalsIgnoreCase("true"))) {
	        			                timestamp = true;
	        			              }
	        			              
	        			  		      // A readOnly=true property turns the start stamp off even
	        			  		      // when startstamp=true is set.
	        			  		      String readOnly = prop.getProperty("readOnly");
	        					      if (readOnly != null && readOnly.equalsIgnoreCase("true")) {
	        					          startStamp = false;
	        					      }                             				      
	        			            }
	        			                
	    							// All properties, recognized or not, are also handed to the
	    							// native constructor as parallel key and value arrays.
	    							String[] keys = keys(prop);
	    							String[] values = values(prop);
	        							
    	    			    		//
	    			    		    // Create the native transaction
    	    			    		//
    	    			    		hdl = TransactionMethods._construct(db.hdl,
	    			    		    									ptReadLockNew,
			    	    		    								accessPatternName,
			    	    		    								accessPatternBufferSize,
			    	    		    								accessPatternBufferSwapOutPercentage,
            			    										isOptimistic() ? 1 : 0, 
	    	    				    									(usesShadow || enableFlush) ? 1 : 0,
	    	    				    									usesShadowWithIndex  ? 1 : 0,
                                                    reconnect ? 1 : 0,
	    	    					    								keys, keys != null ? keys.length : 0, 
	    	    				    									values, values != null ? values.length : 0,
	        			                                    startStamp ? 1 : 0, 
	        			                                    timestamp ? 1 : 0);
	        			                    // A name set before the handle existed was skipped by
	        			                    // _setName, so it is applied now.
	        			                    _setName(getName());
								  }
    	    					}
    	    		}

					// Shadow-batch begin must follow the native begin on the same handle.
					TransactionMethods._begin(hdl);
    		    	if (usesShadowBatch) {
						TransactionMethods._beginShadowBatch(hdl);
    				}
					
				}
    		}
    		catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
    		}
    	}
    }

    protected void _bind(PersistenceCapable pc, String name) {
    	{
	        // Names are kept by the name manager, not by the native transaction.
	        getNameManager().bind(pc, name);
    	}
    }
    
    protected void _checkpoint() {
        synchronized (db) {
            try {
                // The seal is cleared first, then any shadow batch is committed before the
                // checkpoint and a new one is begun after it, so the checkpoint never runs with a
                // batch open.
                seal = 0;
                if (usesShadowBatch) TransactionMethods._commit(hdl);
                TransactionMethods._checkpoint(hdl);
                if (usesShadowBatch) TransactionMethods._beginShadowBatch(hdl);
            }
            catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
            }
        }
    }
    
    protected void _commit() {
        synchronized (db) {
            try {
                // Only the outermost level commits natively; with a shadow batch open, a second
                // native commit follows the first.
                if (getLevel() == 0) {
                    TransactionMethods._commit(hdl);
                    seal = 0;
                    if (usesShadowBatch) {
                     TransactionMethods._commit(hdl);
                   }
                }
            }
            catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
            }
        }
    }

    protected void _delete(Referencable object) {
        try {
	    // The object is addressed by block id, low and high id values and class id, together with
	    // both database and transaction handles.
	    TransactionMethods._delete(object._pt_getBlkId(), object._pt_getLVal(), object._pt_getHVal(), object._pt_getClassId(), db.hdl, hdl);
        }
        catch (LibraryRuntimeException e) {
		    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
        } 
    }

  	protected void _flush() {
    	synchronized (db) {
    		try {
    	    	// Flushing happens only at level 1 and only when flag 0x40000 was set when the
    	    	// handle was built.
    	    	if (((getLevel() == 1) && (enableFlush))) {
					TransactionMethods._flushBatch(hdl);
    			    }
    		}
    		catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
    		}
    	}
    }

	protected long _getNewObjectId() {
    	try {
			// Returns a 64-bit id that createStateManager splits into low and high parts through
			// LookupObjectId.
			return TransactionMethods._assignNewObjectId(db.hdl, hdl);
    	}
    	catch (LibraryRuntimeException e) {
		    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
    	}
    }

    protected String[] _getObjectNames() {
    	{
	        // The array is sized from size() before iterating, so the iterator must yield exactly
	        // that many names.
	        NameIterator e = (NameIterator)getNameManager().getObjectNames();
	        String[] names = new String[e.size()];
	        for (int i = 0; e.hasNext(); ++i) {
	            names[i] = (String)e.next();
	        }
	        return names;
        }
    }

    
    protected Identifiable _lookup(String name) {
    	{
	        // Returns null for an unbound name; a bound object is wrapped in a LookupReference.
	        Object object = getNameManager().lookup(name);
	        if (object == null)
	            return null;
	        else
	            return (new LookupReference((Referencable)object));
        }
    }

    protected Referencable _resolveObjectId(Identifiable id) {
    	{
	        // findKey positions the extent on the id, and currentRef then reads the object at that
	        // position; an unknown id raises noSuchObject.
	        if (allObjects == null)
	            allObjects = (POETExtent)db.getAdapterFactory().makeExtent(getLocalPersistenceManager(), GlobalMetaData.OBJECT_CLASS_NAME, true);
	        if (!allObjects.findKey(id))
	            throw exception().noSuchObject(id);
	        return allObjects.currentRef();
        }
    }
    
    
 	protected void _setLock(Referencable object, short lockMode) {
    	// Mode 0 or any unlisted mode maps to LK_NONE, and then no native lock is requested.
    	int lk = mapLockMode(lockMode);
    	if (lk != LK_NONE) {
    		try {
				TransactionMethods._setLock(object._pt_getBlkId(), object._pt_getLVal(), object._pt_getHVal(), object._pt_getClassId(), db.hdl, hdl, lk);
    		}
    		catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
    		}
    	}
    }
 	
  	private void _setName(String name) {
    	try {
    		// Without a native handle the name is kept only by the superclass, and _begin applies
    		// it later.
    		if (hdl != 0) TransactionMethods._setName(name, hdl);
    	}
    	catch (LibraryRuntimeException e) {
		    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
    	}
    }
  	
  	protected void _unbind(String name) {
    	{
	        getNameManager().unbind(name);
    	}
    }

    protected void _unsetLock(Referencable object, short lockMode) {
		// The condition parses as lockMode == 16 || (isProcessing() && !insideCheckpoint()): mode
		// 16 is never unlocked here, and other modes are not unlocked during processing unless a
		// checkpoint is running.
		if (lockMode == 16 || isProcessing() && !insideCheckpoint()) {
			return;
    	} else {
    		int lk = mapLockMode(lockMode);
    		if (lk != LK_NONE) {
				// Native unlocks share the syncObj monitor with handle creation, not the db
				// monitor.
				synchronized (syncObj) {
	    			TransactionMethods._unsetLock(object._pt_getBlkId(), object._pt_getLVal(), object._pt_getHVal(), object._pt_getClassId(), db.hdl, hdl, lk);
	    		}
	    	}
		}		
   	}


	protected void _updateIndexes(LocalStateManager stateManager,
								  Object oldValue,
								  Object newValue) {
	} 

	// Optimistic verification of the read objects
	//
	protected void _verify() {
    // Read verification runs only at level 0 or 1, when doReadVerification() is true and flag
    // 0x20000 is clear.
    if (getLevel() <= 1 && doReadVerification()) { 
        if ((getFlags() & 0x20000) == 0) {
            synchronized (db) {
    			try {
		    		// Only the low and high id values of the persistent-clean state managers are
		    		// passed, as two parallel arrays in iteration order, for the native call to
		    		// make consistent.
		    		Collection collection = getLocalPersistenceManager().getPersistentCleansSM();
		    		Iterator it = collection.iterator();
		    		int[] lValArray = new int[collection.size()];
					short[] hValArray = new short[collection.size()];
					for (int i = 0; it.hasNext(); i++) {
					    Identifiable next = (Identifiable)it.next();
					    lValArray[i] = next._pt_getLVal(); 
					    hValArray[i] = next._pt_getHVal(); 
					}
    			    
				    TransactionMethods._makeAllReadConsistent(lValArray, hValArray, db.hdl, hdl);
    			}
    			catch (LibraryRuntimeException e) {
				    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
    			}
    	    }	
		}
	 }
   }
       

    
    /**
     * Reads a batch of state managers in one native call, then lets the persistence manager load
     * each object that exists; the entries that were read are set to null, so the caller sees
     * which ones remain unread.
     */
    public final void arrayRead(LocalStateManager[] sms) {
		int[] existHds = null;
		int n = sms.length;
		try {
			existHds = readAll(sms);
			LocalPersistenceManager pm = getLocalPersistenceManager();
	
			for (int i = 0; i < n; ++i) {
				// This local hdl is the object handle from readAll, not the transaction handle; 0
				// means the object was not returned.
				int hdl = existHds[i];
				if (hdl != 0) {
					// readInsideTxn is expected to obtain the handle through prefetched(sm), which
					// matches only while actualSM is this state manager.
					_prefetched.actualHandle = hdl;
					_prefetched.actualSM = sms[i];
					pm.readInsideTxn(_prefetched.actualSM);
				    sms[i] = null;
				}
		    }
		}	finally {
			// Cleanup runs even if a read throws: the prefetch slot is cleared and every handle
			// returned by readAll is released.
			_prefetched.actualSM = null;
			_prefetched.actualHandle = 0;
			if (existHds != null) releaseHandles(existHds);
			existHds = null;
	    }
	}

	protected void clearAccessPatternCache() {
	    TransactionMethods._clearAccessPatternCache(db.hdl, hdl);
	}

	protected LocalStateManager createStateManager(Referencable object,
			PersistenceCapable pc) {
		return new POETStateManager(getLocalPersistenceManager(), pc, object);
	}

	protected LocalStateManager createStateManager(PersistenceCapable pc) {
	    // A fresh object gets a new native id with block id 0 and the class id from the class
	    // manager.
	    long oid = _getNewObjectId();
	    int classId = getLocalPersistenceManager().getClassManager().getClassId(pc);
	    return new POETStateManager(getLocalPersistenceManager(), pc, 0,
	    						    LookupObjectId.getLVal(oid),
	    						    LookupObjectId.getHVal(oid),
	    						    classId);
	}

	protected void doAutoFlush() {
   	  synchronized (db) {
		   	try {
	    	    // Auto-flush runs only at level 1 with shadow transactions on and a positive
	    	    // auto-flush count; the seal is cleared before the batch is flushed.
	    	    if ((getLevel() == 1) && usesShadow && (getAutoFlush() > 0)) {
	    		   seal = 0;
	    		   TransactionMethods._flushBatch(hdl);
		   		}
		   	}
		   	catch (LibraryRuntimeException e) {
				throw ExceptionConverter.convert(e, getLocalPersistenceManager());
		   	}
	    }
	}

	protected void dropObject(int blkId, int lVal, short hVal, int clsId) {
		TransactionMethods._dropObject(blkId, lVal, hVal, clsId, db.hdl, hdl);
	}

	public boolean findKeyMissingCompoundComponentsFails() {
		return findKeyMissingCCFails;
	}

	public DatabaseAdapter getDatabase() {
		return db;
	}

	public final int getHdl() {
		return hdl;
	}

	private POETNameManager getNameManager() {
		return nameManager;
	}

	/**
	 * The code from the explicit low nibble (via the default locks) and the code from the 0x870
	 * bits (via the property locks) are compared, and the larger is returned. For example, mode
	 * 0x11 gives defaultReadLock from nibble 1 and ptReadLock from bits 16, and the numerically
	 * larger code wins. Unlisted combinations contribute 0.
	 */
	public int getPtLock(int mode) {
		int max = 0;
		//
		// Take into account the default locking
		//
		int mmax = 0;
		switch (mode & 0x00f) {
		case 1:
			mmax = defaultReadLock;
			break;
		case 2:
		case 6:
		case 7:
			mmax = defaultUpgradeLock; 
			break;
		case 4:
		case 5:
			mmax = defaultWriteLock;
			break;
		case 8:
		case 10:
		case 14:
		case 15:
			mmax = defaultDeleteLock; 
			break;	
		}
	    switch (mode & 0x870) {
	    case 16:
	    	max = ptReadLock;
	    	break;
	    case 32:
	    case 96:
	    case 112:
	    	max = ptUpgradeLock;
	    	break;
	    case 64:
	    case 80:
	    	max = ptWriteLock;
	    	break;
	    case 2048:
	    case 2080:
	    case 2144:
	    case 2160:
	    	max = ptDeleteLock;
	    	break;
	    }
	    return mmax > max ? mmax : max;
	  }

	public long getSeal() {
		// The seal is fetched once and cached; a native result of 0 is fetched again on each call.
		if (seal == 0) {
			try  {
	        	seal = TransactionMethods._getSeal(db.hdl, hdl);
	    	}
	    	catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
	 			    } 
	 		}
		return seal;
	}

	/**
	 * @return the starting transaction time of this transaction.
	 */
	public long getStartStamp() {
		// Both stamp getters require an active transaction and read the value from the native
		// handle.
		assertActive();
		try  {
	        return TransactionMethods._getStartStamp(hdl);
	    }
	    catch (LibraryRuntimeException e) {
			 throw ExceptionConverter.convert(e, getLocalPersistenceManager());
	    } 
	}

	/**
	 * @return the current transaction time of this transaction.
	 */
	public long getTimeStamp() {
		assertActive();
		try  {
	        return TransactionMethods._getTimeStamp(hdl);
	    }
	    catch (LibraryRuntimeException e) {
			 throw ExceptionConverter.convert(e, getLocalPersistenceManager());
	    } 	
	}

	public long getXid() {
		return 0;
	}

	protected boolean hasArrayRead() {
		return true;
	}

	/**
	 * Called by both constructors, after the superclass constructor.
	 */
	protected void init(POETDatabase database) {
    	db = database;
    	
    	String syncObjIdCfg = SYNC_OBJ_DEFAULT;
    	Properties props = 
    	    ((LocalPersManagerFactory)getLocalPersistenceManager().getPersistenceManagerFactory()).
    	       getBackendProperties("POET");
    	
    	if (props != null) 
    		syncObjIdCfg = props.getProperty(SYNC_OBJ_KEY, SYNC_OBJ_DEFAULT);
    
    	// Example: with sync=database in the POET backend properties, handle creation and
    	// unlocking synchronize on the shared database instead of this transaction.
    	if (syncObjIdCfg.equals(SYNC_OBJ_TRANSACTION))
    		syncObj = this;
    	else
    	// SYNC_OBJ_DATABASE or any other value
    		syncObj = db;
    	
		nameManager = new POETNameManager(getLocalPersistenceManager());
	}

	void initializePOETLocking() {

		Properties props = getProperties();
		    	
		// At TRANSACTION_READ_UNCOMMITTED or below (including TRANSACTION_NONE) no read lock is
		// taken, whatever readLockMode says.
		if (getIsolationLevel() <= java.sql.Connection.TRANSACTION_READ_UNCOMMITTED) {
			ptReadLock = 0;
		}
		else {
			// Missing properties fall back to readVWrite, writeVWrite and deleteVWrite; an unknown
			// name throws from mapLockMode.
			ptReadLock = mapLockMode(props.getProperty(STR_READ_LOCK_MODE, STR_READvWRITE));
	    }
		ptUpgradeLock = mapLockMode(props.getProperty(STR_UPGRADE_LOCK_MODE, STR_WRITEvWRITE));
		ptWriteLock   = mapLockMode(props.getProperty(STR_WRITE_LOCK_MODE, STR_WRITEvWRITE));
		ptDeleteLock  = mapLockMode(props.getProperty(STR_DELETE_LOCK_MODE, STR_DELETEvWRITE));
	}

	private boolean insideCheckpoint() {
		// Flag 0x80 marks a running checkpoint; _unsetLock allows unlocks during processing only
		// while it is set.
		return (getFlags() & 0x80) != 0;
	}

	public boolean isActiveOrFinishing() {
		// A transaction counts as active at any level above 0, or while flag 0x100 or 0x40 is set
		// and a native handle still exists.
		return (((getLevel() > 0)
			|| (((getFlags() & 0x100) != 0 && hdl != 0))
			|| (((getFlags() & 0x40) != 0 && hdl != 0))));
	}

	/**
	 * keys and values must run on unchanged properties, because the native constructor pairs the
	 * two arrays by index; a non-String key or value throws ClassCastException.
	 */
	private static String[] keys(Properties p) {
		if (p == null)
			return null;
		String[] keys = new String[p.size()];
		Enumeration e = p.keys();
		int i = 0;
		while (e.hasMoreElements())
			keys[i++] = (String)e.nextElement();
		return keys;
	}

	private int mapLockMode(String s) {
		
	// Names are compared case-insensitively, so "WriteVWrite" yields LK_WRITEvWRITE; anything
	// unmatched, including a mistyped name, raises a runtime exception.
	if (s.equalsIgnoreCase(STR_NONE)) return LK_NONE;
	else
	if (s.equalsIgnoreCase(STR_READvDELETE)) return LK_READvDELETE;
	else
	if (s.equalsIgnoreCase(STR_READvWRITE)) return LK_READvWRITE;
	else
	if (s.equalsIgnoreCase(STR_WRITEvWRITE)) return LK_WRITEvWRITE;
	else
	if (s.equalsIgnoreCase(STR_DELETEvWRITE)) return LK_DELETEvWRITE;
	else
	if (s.equalsIgnoreCase(STR_DELETEvREAD)) return LK_DELETEvREAD;
	else
	if (s.equalsIgnoreCase(STR_EXCLUSIVE)) return LK_EXCLUSIVE;
	else

	throw exception().runtime("invalid lock mode \"" + s
			+ "\"in transaction properties list");
	}
	
	private final int mapLockMode(short mode) {
	// The values 0, 1, 2, 4 and 8 map to the static defaults; 16, 32, 64 and 2048 map to the
	// property-derived locks; any other value gives LK_NONE.
	switch (mode ) {
		case 0: return LK_NONE;
		case 1: return defaultReadLock;
		case 2: return defaultUpgradeLock;
		case 4: return defaultWriteLock;
		case 8: return defaultDeleteLock;
		case 16: return ptReadLock;
		case 32: return ptUpgradeLock;
		case 64: return ptWriteLock;
		case 2048: return ptDeleteLock;
	}
	return LK_NONE;
  }
	
	 final int prefetched(LocalStateManager sm) {
		// The match is by identity, so only the state manager that arrayRead is currently loading
		// gets its prefetched handle; all others get 0.
		if (_prefetched.actualSM == sm)
			return _prefetched.actualHandle;
		else
			return 0;
	}
	 
	protected int[] readAll(LocalStateManager[] stateManager) {
		try {
			int sz = stateManager.length;
				int[] lValArray = new int[sz];
				short[] hValArray = new short[sz];
				int[] blkIdArray = new int[sz];
				int[] clsIdArray = new int[sz];
				int[] result = null;
				// The four arrays are parallel: index i describes stateManager[i], and the result
				// array has one handle per input in the same order.
				for (int i = 0; i < sz; i++) { 
				LocalStateManager sm = stateManager[i];
				Identifiable id = sm.getId();
				blkIdArray[i] = id._pt_getBlkId();
				lValArray[i] = id._pt_getLVal();
				hValArray[i] = id._pt_getHVal();
				clsIdArray[i] = sm.getClassId();
			}
				result = TransactionMethods._getAll(blkIdArray, lValArray, hValArray, clsIdArray, db.hdl, hdl);
				return unmarshalI(result);
			}
		catch (LibraryRuntimeException e) {
				throw ExceptionConverter.convert(e, getLocalPersistenceManager());
			} 
		}
	
	/**
	 * Request to take action on a StateManager when it is
	 * released.
	 */
	public void release(LocalStateManager stateManager) {
		// Unless the transaction is processing, or flag 0x8000 is clear, the access-pattern cache
		// is cleared after the normal release.
		boolean running = isProcessing();
		Identifiable id = stateManager.getId();
		stateManager.getPersistenceCapable();
		if (running || (getFlags() & 0x8000) == 0) {
			super.release(stateManager);
			return;
		}
		// The id parts are read before super.release runs, so they are still available after it.
		int blkId = id._pt_getBlkId();
		int lVal = id._pt_getLVal();
		short hVal = id._pt_getHVal();
		int clsId = stateManager.getClassId();
		boolean drop = false;
		super.release(stateManager);
		try {
			clearAccessPatternCache();
			if (drop) {
				dropObject(blkId, lVal, hVal, clsId);
			}
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getLocalPersistenceManager());
		}
	}
	
protected final void releaseHandles(int[] hdls) {
		try {
			TransactionMethods._releaseAllObjectHandles(hdls, db.hdl, hdl);
		}
		catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getLocalPersistenceManager());
		}
	}

	public void setName(String s) {
		super.setName(s);
		_setName(s);
	}

	/**
	 * The lock modes of the native transaction follow the properties.
	 */
	public void setProperties(Properties properties) {
		// The lock codes are re-derived on every property change; a handle that is already built
		// keeps the read lock it was constructed with.
		super.setProperties(properties);
		initializePOETLocking();
	}

	protected void terminate() {
		synchronized (db) {
			try {
				// The cleanup in finally runs even if the superclass terminate throws. hdl is
				// reset to 0 only after a successful destruct, so the next _begin builds a new
				// handle.
				super.terminate();
			}
			finally {
				allObjects = null;
				nameManager.terminate();
				seal = 0;
				try {
					TransactionMethods._destruct(hdl);
					hdl = 0;
				}
				catch (LibraryRuntimeException e) {
				    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
				}
		    }
	    }
	}
	
	private int[] unmarshalI(int[] arr) {
		return arr;
    }
	
	public boolean usesShadowBatch() {
		return usesShadowBatch;
	}

	private static String[] values(Properties p) {
		if (p == null)
			return null;
		String[] values = new String[p.size()];
		Enumeration e = p.elements();
		int i = 0;
		while (e.hasMoreElements())
			values[i++] = (String)e.nextElement();
		return values;
	}

   /**
    * Returns true when the native check reports no errors; if errors are reported, it records one
    * exception per failed object in exceptions, keyed by its state manager, and then throws an
    * aggregate optimistic-verification exception.
    */
   public final boolean verifySeals(ArrayList itemsToLock,
									ArrayList readLockList,
									Hashtable exceptions,
									boolean readLockAllObjects,
									boolean writeLockAllObjects) {
		try {
			int sz1 = itemsToLock.size();
			int sz2 = readLockList.size();
			int sz = sz1 + sz2;
			
			int[] blkIdArray = new int[sz];
			int[] lValArray = new int[sz];
			short[] hValArray = new short[sz];
			long[] sealArray = new long[sz];	
			byte[] kindArray = new byte[sz]; 	// write=1, read=2 
			int[] returnCodes = new int[sz];
			// First, fill the arrays with handles of the objects to be 
			// write locked.
                        //
			for (int i = 0; i < sz1; i++) {
				ExtendedStateManager stateManager = (ExtendedStateManager)itemsToLock.get(i);
  				Identifiable id = stateManager.getId();
				blkIdArray[i] = id._pt_getBlkId();
				lValArray[i] = id._pt_getLVal();
				hValArray[i] = id._pt_getHVal();
				sealArray[i] = stateManager.getSeal();
				kindArray[i] = 1;
			    }
                                //
			        // Next, fill the arrays with handles of the objects to be 
                                // read locked.
                                //
			        for (int i = 0, j = sz1; i < sz2; ) {
                                  ExtendedStateManager stateManager = (ExtendedStateManager)readLockList.get(i++);
  				          Identifiable id = stateManager.getId();
				          blkIdArray[j] = id._pt_getBlkId();
				          lValArray[j] = id._pt_getLVal();
				          hValArray[j] = id._pt_getHVal();
				          sealArray[j] = stateManager.getSeal();
				          kindArray[j++] = 2;
			        }
				// In optimistic mode, objects are only locked when
				// the corresponding lock-all flag is set.
				//
				int readLockMode = 0;
  			    // In optimistic mode a lock code of 0 is passed unless the matching lock-all flag
  			    // is set; otherwise the configured ptReadLock or ptWriteLock is used.
  			    if (!readLockAllObjects && isOptimistic())
  			    	readLockMode = 0;
  			    else
  			    	readLockMode = ptReadLock;

  			    int writeLockMode = 0;
  			    if (!writeLockAllObjects && isOptimistic())
  			    	writeLockMode = 0;
  			    else
  			    	writeLockMode = ptWriteLock;
  			    
				int errors = TransactionMethods._verifySeals(blkIdArray, lValArray, hValArray, sealArray, kindArray, returnCodes, writeLockMode, readLockMode, db.hdl, hdl);
				if (errors > 0) {
			                java.util.ArrayList excList = new java.util.ArrayList(errors);
				    
                    LocalPersistenceManager pm = getLocalPersistenceManager();
				    
				    for (int i = 0; i < sz; i++) { 
				        int code = returnCodes[i];
				    	if (code < 0) {
							ExtendedStateManager sm;
							// The index is mapped back to its source list; for example, with
							// sz1=2, index 3 is readLockList.get(1).
							if (i < sz1) 
				                sm = (ExtendedStateManager)itemsToLock.get(i);
				            else 
							    sm = (ExtendedStateManager)readLockList.get(i - sz1);
				            
				            String id = sm.getId().toString();
				            String errstr = TransactionMethods._getErrorString(code);
				            RuntimeException err = ExceptionConverter.convert (new NativeErrorInfo (code, errstr, id, null), pm);
				            excList.add(err);
                                                  exceptions.put(sm, err);
						  
						  // The scan stops once as many negative codes have been handled as the
						  // native call reported.
						  if (--errors == 0) break;
				        }
					}
                    
					throw ExceptionConverter.convertOptimisticVerification("Optimistic Verification failed.", excList, pm);
					
				}
				return errors == 0;
			}
			catch (LibraryRuntimeException e) {
			    throw ExceptionConverter.convert(e, getLocalPersistenceManager());
 			} 
	}
  
  /**
   * Passes one object handle from arrayRead to prefetched() while a single state manager is being
   * read; actualSM is null and actualHandle is 0 between reads.
   */
  private static class PrefetchInfo {
		
	    LocalStateManager actualSM;
	    int actualHandle;
	}
  
  private final PrefetchInfo _prefetched = new PrefetchInfo();

}
