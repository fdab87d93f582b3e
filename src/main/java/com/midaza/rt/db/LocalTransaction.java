package com.midaza.rt.db;

import com.midaza.product.Product;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.container.PropertyChecker;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Default implementation of <code>Transaction</code>. To track resources, an
 * instance of <code>Bookkeeper</code> is contained.
 */
public abstract class LocalTransaction
	implements TransactionFlags, TransactionAdapter, Transaction
{
	private final static boolean DEBUG = false;
	private static int txnId;
	protected static PropertyChecker checker = new PropertyChecker ();
	/**
	 * Applies only when properties are given without an isolationLevel key.
	 */
	private final static int DEFAULT_ISOLATION_LEVEL = 2;
    private LocalPersistenceManager pcManager;
    private Bookkeeper bookkeeper;
    private String name;
    private List dependants;
    private LockService lockService;
    private int flags;
	private short priority;
	private byte isolationLevel;
	private int autoFlush;
	private boolean reuseFromPersistenceManager;
	private boolean forceReadLocks;
	private boolean ignoreCacheRead;
	private boolean ignoreCache;
	private int optimistic;
	private int lockTimeOut, lockRetry;
	private MapOfIntToObject classId2Flags;
	private Exception lastException;
	/**
	 * Synchronization object for accessing the dependants field.
	 */
    protected final Object syncObject = new Object ();
    Synchronization syncCallback = null;
	boolean syncChangeAllowed = true;
	private Properties properties;
	static final int OPTIMISTIC_JDO = 1;
	static final int OPTIMISTIC_REPEATABLE_READ = 2;
	static final int OPTIMISTIC_NO_LOST_UPDATES = 3;
	static final int OPTIMISTIC_DISABLED = 0;
	
    static {
		String[] validKeys = {
			"restoreOnAbort",
			"shareThread",
			"readAfterTerminate",
			"readAfterDelete",
			"writeAfterTerminate",
			"readOnly",
			"nullOutNonPersistent",
			"priority",
			"isolationLevel",
			"downgradeLocksOnCheckpoint",
			"autoFlush",
			"genericFactory",
			"restoreNewBoundObjectsOnAbort",
			"unlockWhenDropped",
			"clearAfterTerminate",
			"enableFlush",
			"shadowIndexes",
			"reuseFromObjectManager",
			"lockTimeOut",
			"lockRetry",
			"forceReadLocks",
			"ignoreCache",
			"ignoreCacheRead",
			"optimistic"
		};
		// setProperties rejects any key not registered here.
		checker.addValidKeys (validKeys);
    }

    protected LocalTransaction(LocalPersistenceManager pcManager)
    {
    	this.pcManager = pcManager;
	}

    protected abstract void _abort();

    protected abstract void _begin();

    protected abstract void _bind(PersistenceCapable pc, String name);

    protected abstract void _checkpoint();

    protected abstract void _commit();

    protected abstract void _delete(Referencable oid);

    protected abstract void _flush();

    protected abstract long _getNewObjectId();

    protected abstract String[] _getObjectNames();

    protected abstract Identifiable _lookup(String name);

    protected abstract Referencable _resolveObjectId(Identifiable id);

    protected abstract void _unbind(String name);

    protected abstract void _updateIndexes(LocalStateManager pc, Object oldValue, Object newValue);

    protected abstract void _verify();

    /**
     * Acquires a read lock explicitly if the lock service does not support
     * implicit read locks.
     */
    final void acquireExplicitReadLock(LocalStateManager pc)
    {
        // Uses explicit=false, so nothing is locked in optimistic mode.
        if (lockService != null && !lockService.supportsImplicitReadLocks())
            setLock(pc, (short) 16, false);
    }

    /**
     * Marks the state manager as read-locked if the lock service supports
     * implicit read locks and the transaction is not optimistic.
     */
    final void acquireImplicitReadLock(LocalStateManager pc)
    {
        // Only marks the state manager. The lock service is not called.
        if (lockService != null && lockService.supportsImplicitReadLocks()
                && !isOptimistic())
            pc.setLock((short) 16);
    }

    /**
     * Executes a <code>bulkRead</code> on its active states.
     * 
     * @param states
     *            the states to read
     */
    protected void arrayRead(LocalStateManager[] states)
    {
    }

    /**
     * Asserts that the transaction is active.
     */
    public final void assertActive()
    {
		checkPM ();
        if (!isActive ())
            throw bindingSupport ().inactiveTransaction (
                    toString (), "inactive transaction.");
        // Any of the bits 0x1000, 0x2000 or 0x4000 rejects the call as "already prepared", even
        // with a positive level.
        if ((getFlags () & 0x7000) != 0)
            throw bindingSupport ().inactiveTransaction (
                    toString (), "already prepared.");
    }

    /**
     * Asserts that the transaction can be modified.
     */
    private final void assertModifiable()
    {
        if (isReadOnly ())
            throw readonlyEx ("tried to modify in read-only " + this);
    }

    /**
     * Asserts that the transaction is not in the processing mode.
     */
    final void assertNotProcessing()
    {
		checkPM ();
        // Rejects reentry while commit, checkpoint, abort, prepare or flush is running, for
        // example from a callback invoked during commit.
        if ((flags & 0x209c0) != 0)
            throw runtime (toString () + " reentered during processing");
    }

    /**
     * Initializes the transaction.
     */
    public final void begin()
    {
		LocalPersistenceManager pm = pcManager;
		pm.getEventSink ().fireBegin (pm, getLevel () + 1);
		checkPM ();
        // Checked before increaseLevel. At level 0 the outermost transaction starts, and
        // initialize creates the bookkeeper that bookkeeper.begin needs below.
        if (getLevel () == 0)
			getLocalPersistenceManager ().initPersistentCleans
				(doReadVerification ());
        increaseLevel ();
		_begin ();
        bookkeeper.begin ();
		pm.getEventSink ().fireBegun (pm, getLevel ());
	}

	/**
	 * Initializes the transaction with a name and properties.
	 * 
	 * The method returns the given name or a generated one.
	 */
	public final String begin (String name, Properties properties)
	{
		if (name == null) {
			// Generated names come from a static counter as the decimal strings "0", "1", "2" and
			// so on.
			synchronized (LocalTransaction.class) {
				name = Integer.toString (txnId ++);
			}
		}
		setName (name);
		setProperties (properties);
        begin ();
        return getName ();
    }

    /**
     * Detects transaction mismatch and implicitely opens a class lock if lock
     * service enabled.
     * 
     * @param pc
     *            the object to read
     */
    final void bind(LocalStateManager pc)
    {
        assertModifiable ();
        // check transaction mismatch
        PersistenceCapable obj = pc.getPersistenceCapable ();
        LocalTransaction tx = pc.getTransaction ();

		/* tx null means "independent" of a transaction, this is now only the
		 * case if away-state.
		 */
		if (tx != null) {
			// Binding again to the same transaction returns without taking a class lock.
			if (tx == this) {	// already bound to this tx
				return;
			}

       		// A read-only transaction on the same database may share the object, and no class lock
       		// is taken in that case.
       		if (tx.isReadOnly ()
					&& tx.pcManager.getDatabase ().equals (pcManager.getDatabase ()))
			{
				/* if PM from which object was loaded points to same database, 
				 * tx is read-only and current tx is not read-only then ok. 
				 */
				return;
			}

			// terminated objects may be awoken using given localPersistenceManager
			if (this.pcManager != null && this.pcManager.isReusable ()) {
				// Awaking only happens when the persistence manager allows reuse. Otherwise an
				// object owned by another transaction is a conflict.
				this.pcManager.awake (obj);
			} else {
				throw bindingSupport ().transactionConflict (obj);
			}
		}

        // implicitely lock the class
        setClassLock (pc.getClassId (), (short) 64);
    }

    /**
     * Binds the object to the persistent store using the given name.
     * The name must be unique among the type of the object and the
     * super-types.
     * 
     * @param obj
     *            the object
     * @param name
     *            the object&apos;s name
     */
	public final void bind(Object obj, String name)
	{
		assertActive();
        assertModifiable();
		// A null name only makes the object persistent, and a null object only records the name.
		if (name != null) {
			bookkeeper.bind(obj, name);
		}
		if (obj != null) {
			pcManager.makePersistent(obj);
		}
    }

	public final BindingSupport bindingSupport()
	{
        return pcManager.bindingSupport ();
    }

    private void callPrePrepare()
    {
        if (dependants != null) {
            // Iterates over a snapshot, so callbacks may register or unregister without a
            // ConcurrentModificationException. Later registrations are notified first.
            Object[] elems = dependants.toArray();
            for (int i = elems.length - 1; i >= 0; i--) {
                ((BoundToTransaction) elems[i]).transactionPrePrepare();
            }
        }
    }

    private void callPreTerminate()
    {
        if (dependants != null) {
            Object[] elems = dependants.toArray();
            for (int i = elems.length - 1; i >= 0; i--) {
                ((BoundToTransaction) elems[i]).transactionPreTerminate();
            }
        }
    }

    public final boolean canAwakeWithObjectManager(PersistenceCapable obj)
    {
        return pcManager != null && pcManager.isReusable();
    }

	private void checkOptimisticAllowed ()
	{
		if (!Product.get ().optimisticLocking ())
			throw bindingSupport ().unsupported ("setOptimistic(true)");
		// Optimistic modes are refused when the database has a cache.
		if (getLocalPersistenceManager ().getDatabase ()
				.getDatabaseCache () != null)
			throw bindingSupport ().unsupported
				("optimistic transactions with ActiveCache");
	}

	protected void checkPM ()
	{
		if (getPersistenceManager ().isClosed ())
			runtime ("PersistenceManager is inactive. " + this);
	}

	/**
     * Checkpoints the transaction. The current changes are written back to the
     * database.
     */
	public void checkpoint()
	{
		// Nested levels are rejected here. Level 0 fails later in assertActive.
		if (getLevel () > 1) {
            throw runtime ("checkpoint only allowed on lowest level.");
        }
        assertNotProcessing ();
        assertActive ();
		LocalPersistenceManager pm = pcManager;
		pm.getEventSink ().fireCheckpoint (pm, getLevel ());
        setProcessing (128);
		boolean done = false;
        try {
            try {
                // Verify lock service first.
                if (lockService != null) {
                    lockService.verify();
                }
				_verify ();
                // Notify of pre-commit if outermost transaction.
                if (getLevel() == 1) {
                    callPrePrepare();
                }
                // commit bookkeeper

                bookkeeper.prepareCommit();
                // commit implementation specific stuff
                _checkpoint();
                // commit lock service
                if (lockService != null) {
                    lockService.checkpoint();
                }
			} catch (RuntimeException ex) {
                // pre-terminate all bound objects even if exception
                // occurred.
                setProcessing(256);
                try {
                    if (getLevel() == 0) {
                        callPreTerminate();
                    }
                    decreaseLevel();
                } catch (RuntimeException rt) {
                    // ignore exception that occurred making sure 'ex' is thrown
                }
                // Termination at level 0 is attempted before rethrowing. The abort state set above
                // makes completeCheckpoint report failure, and bookkeeper.begin is not reached.
                throw ex;
            }
			done = true;
        } finally {
            // the checkpoint is completed unless rolling back
            bookkeeper.completeCheckpoint((getFlags() & 0x100) == 0);
            // A failed checkpoint that ended the transaction ends it for its objects too.
            if ((getFlags() & 0x100) != 0 && getLevel() == 0)
                pm.clear();
            setProcessing(0);
			pm.getEventSink ().fireCheckpointed (pm, done);
        }

        // Call begin again, after checkpoint!
        bookkeeper.begin();
	}

    /**
     * Commits the current transaction. The level is reduced and, if the commit
     * was on the lowermost level, the transaction is dropped.
     */
	public void commit()
	{
		// No assertModifiable() here. Attempting to commit a readonly
		// transaction should not raise an exception.
		assertActive();
		assertNotProcessing();
		LocalPersistenceManager pm = pcManager;
		pm.getEventSink ().fireCommit (pm, getLevel ());
		setProcessing(64);
		try {
			if (getLevel() == 1) {
				// Only the outermost commit calls beforeCompletion. From then until terminate
				// calls afterCompletion, setSynchronization throws.
				completionSynchronization(true, false);
			}
			// Verify bookkeeper and lock service first.
			if (lockService != null) {
				lockService.verify();
			}
			_verify ();
		} catch (Throwable ex) {
			// Rollback changes on all persistent objects.
			setProcessing(256);
			try {
				bookkeeper.abort ();
		        /*
				 * pre-terminate goes to all callbacks to reset their state
			 	 */
				if (getLevel() == 0) {
					callPreTerminate ();
				}
			} finally {
				decreaseLevel();
				terminateLockService();
				if (getLevel() == 0)
					pm.clear();
				setProcessing(0);
				pm.getEventSink ().fireCommitted (pm, false);
				if (ex instanceof RuntimeException)
					throw (RuntimeException) ex;
				// Throwables other than RuntimeException, such as Errors, are reported through
				// runtime with their message. runtime itself throws.
				runtime ("txn verification failed: " + ex.getMessage ());
			}
		}
		boolean done = false;
		boolean retValue = false;
		try {
			try {
				// Notify of pre-commit if outermost transaction.
				if (getLevel() == 1) {
					callPrePrepare();
				}
				// commit bookkeeper
				bookkeeper.prepareCommit();
	
				// PreTerminate must be called before locks are released!
				if (getLevel() == 0) {
					callPreTerminate();
				}
				done = true;
			} finally {
				// If prepareCommit or callPreTerminate throws, the abort state replaces the commit
				// state before decreaseLevel. terminate then runs _abort and the lock service is
				// aborted.
				if (!done)
					setProcessing(256);
				decreaseLevel();
	        }
	        retValue = true;
		} finally {
			// retValue stays false when an exception escapes, telling the bookkeeper the commit
			// did not complete.
			bookkeeper.completeCommit(retValue);
			terminateLockService();
			if (getLevel() == 0)
				pm.clear();
			setProcessing(0);
			pm.getEventSink ().fireCommitted (pm, retValue);
		}
	}
	
	protected final void completionSynchronization (boolean before, boolean commit)
	{
		if (before) {
			if (syncCallback != null) {
				syncCallback.beforeCompletion ();
			}
			syncChangeAllowed = false;
		} else {
			// Re-enabled before afterCompletion, so the callback may install a new
			// synchronization.
			syncChangeAllowed = true;
			if (syncCallback != null) {
				syncCallback.afterCompletion (commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK);
    		}
		}
	}

    /**
     * Creates a states manager from an object identity. Called by the bookkeeper.
     *
     * @param   oid
     *          the object identity
     * @return  a new state manager for this object identity.
     */
    protected abstract LocalStateManager createStateManager(
            Referencable oid, PersistenceCapable pc);
    
    /**
     * Creates a state manager for a new object.
     * 
     * @param obj the object to compute a state manager for.
     * @return the new state manager
     */
    protected abstract LocalStateManager createStateManager(PersistenceCapable obj);

    /**
     * Terminates the transaction if the level has dropped to 0.
     */
    private void decreaseLevel()
    {
        // The level is read from the bookkeeper, not lowered here. This only terminates once the
        // bookkeeper reports 0.
        if (getLevel() == 0)
            terminate();
    }

    final void deleteLock(LocalStateManager pc)
    {
        assertModifiable();
        setLock(pc, (short) 2048, false);
        setClassLock((short) pc.getClassId(), (short) 64);
    }

    /**
     * Answers the number of deleted objects.
     * 
     * @return  the number of deleted objects.
     */
    public int deletedObjects()
    {
        assertNotProcessing ();
        return bookkeeper.deletedObjects();
    }

    /**
     * Flushes this transaction at the configured rate. Default implementation
     * does nothing.
     */
    protected void doAutoFlush ()
    {
    }

	/**
	 * Returns whether verification for persistent reads is required.
	 * Only returns true for the JDO and repeatable-read optimistic modes.
	 */
	protected final boolean doReadVerification ()
	{
		return optimistic == OPTIMISTIC_JDO || optimistic == OPTIMISTIC_REPEATABLE_READ;
	}

	public final BindingSupport exception ()
	{
		return pcManager.bindingSupport ();
	}

	/**
     * Flushes all changes to the database. The transaction is not suspended.
     */
    public void flush()
    {
        if (getLevel() > 1)
            runtime("flush only allowed on lowest level.");
        // Bit 0x40000 is set by enableFlush and also by shadowIndexes.
        if ((flags & 0x40000) == 0)
            throw runtime("flush not enabled.");
        // "No assertModifiable()" - see commit().
        assertActive();
		// An already flushed bookkeeper makes this a no-op. checkOk runs before that test, and the
		// processing check only after it.
		bookkeeper.checkOk ();
		if (bookkeeper.isFlushed ())
			return;
		assertNotProcessing ();
		setProcessing (0x20000);
		boolean done = false;
		try {
			// Verify lock service first.
			if (lockService != null) {
				lockService.verify();
			}
			_verify();
			// Notify of pre-commit.
			callPrePrepare();
			// Flush bookkeeper.
			bookkeeper.flush();
			// Flush implementation specific stuff.
			_flush();
			bookkeeper.completeFlush();
			done = true;
		} finally {
			if (!done) {
				// Reached only when a step between verification and completeFlush threw.
				bookkeeper.flushFailed ();
			}
			setProcessing(0);
		}
	}

	public final int getAutoFlush()
	{
		return autoFlush;
	}

	/**
     * Returns the bookkeeper.
     * 
     * @return the bookkeeper that manages all memory operations
     */
    final Bookkeeper getBookkeeper()
    {
        return bookkeeper;
    }

	private boolean getBooleanProperty (String key, boolean def)
	{
		String falseString = Boolean.FALSE.toString ();
		String trueString = Boolean.TRUE.toString ();
		String defString = def ? trueString : falseString;
		String value = properties.getProperty (key, defString);
		// The identity test short-cuts the default string, otherwise the match ignores case. Any
		// other text, such as "yes" or "1", throws. Requires properties to be non-null.
		if (value == trueString || value.equalsIgnoreCase (trueString)) {
			return true;
		}
		if (value == falseString || value.equalsIgnoreCase (falseString)) {
			return false;
		}
		throw runtime ("Invalid value '" + value
				+ "' for Boolean transaction property " + key);
	}

	/**
     * Answers an iterator over all objects that were previously deleted.
     * 
     * @return an iterator over previously deleted objects.
     */
    public final Iterator getDeletedObjects()
    {
        assertNotProcessing ();
        return bookkeeper.getDeletedObjects();
    }

    private final boolean getFlag(int flag)
    {
        return (getFlags() & flag) != 0;
    }

    public final int getFlags()
    {
        return flags;
    }

    public final boolean getForceReadLocks()
    {
        return forceReadLocks;
    }

    /**
     * Answers an iterator over all objects that were previously inserted.
     * 
     * @return an iterator over previously inserted objects.
     */
    public final Iterator getInsertedObjects()
    {
        assertNotProcessing ();
        return bookkeeper.getInsertedObjects();
    }

    public final byte getIsolationLevel()
    {
        return isolationLevel;
    }

	public final Exception getLastException ()
	{
		return lastException;
	}

    /**
     * Answers the current level of this instance.
     * 
     * @return the level of this instance. The level is 0 if no instance was
     *         created, otherwise a value greater 0.
     */
    public final int getLevel()
    {
        // The bookkeeper is created by initialize on the first begin, so before that the level is
        // 0.
        return bookkeeper == null ? 0 : bookkeeper.getLevel();
    }

    public final LocalPersistenceManager getLocalPersistenceManager()
    {
        return pcManager;
    }

	public final int getLockRetry ()
	{
		return lockRetry;
	}

	public final int getLockTimeOut ()
	{
		return lockTimeOut;
	}

    /**
     * Returns an iterator over all modified objects.
     */
    public final Iterator getModifiedObjects()
    {
        assertNotProcessing ();
        return bookkeeper.getModifiedObjects();
    }

	public final String getName ()
	{
		return name;
	}

	/**
	 * @see javax.jdo.Transaction#getNontransactionalRead
	 */
	public final boolean getNontransactionalRead ()
	{
		// Always false. setNontransactionalRead accepts only false.
		return false;
	}

	public final boolean getNontransactionalWrite()
	{
		return (flags & 0x10) != 0;
	}

    /**
     * Returns a set of objects that are not clean from previous transactions.
     */
    public final Iterator getNotCleanObjects()
    {
        assertNotProcessing ();
        return bookkeeper.getNotCleanObjects();
    }

    /**
     * Answers an iterator over all names.
     * 
     * @return object name iterator.
     */
    public final Iterator getObjectNames()
    {
    	return bookkeeper.getObjectNames();
    }

	public final boolean getOptimistic ()
	{
		// Only the "jdo" mode reports true. repeatableRead and noLostUpdates count as optimistic
		// for isOptimistic but report false here.
		return optimistic == OPTIMISTIC_JDO;
	}
	
	public final PersistenceManager getPersistenceManager()
	{
		return pcManager;
	}

    public final short getPriority()
    {
        return priority;
    }

    public final Properties getProperties ()
    {
	    if (properties == null)
            properties = new Properties ();
        return properties;
    }

    public final boolean getRestoreNewBoundObjectsOnAbort()
    {
        return (flags & 2) != 0;
    }

    public final boolean getRestoreOnAbort()
    {
        return (flags & 1) != 0;
    }

    public final boolean getRestoreValues()
    {
        // True only when both restore bits, 1 and 2, are set.
        return getRestoreOnAbort() && getRestoreNewBoundObjectsOnAbort();
    }

    public final boolean getRetainValues()
    {
        return (flags & 8) != 0;
    }

	public long getSeal ()
	{
		throw bindingSupport ().unsupported ("getSeal() not supported");
	}
	
	public long getStartStamp ()
	{
		throw bindingSupport ().unsupported ("getStartStamp() not supported");
	}
	
    public final Object getSyncObject()
    {
        return syncObject;
    }

	public final Synchronization getSynchronization ()
	{
		return syncCallback;
	}

	public long getTimeStamp ()
	{
		throw bindingSupport ().unsupported ("getTimeStamp() not supported");
	}

	/**
	 * Returns the Xid of this transaction as a long.
     */
    public abstract long getXid();

	/**
	 * Answers whether array reads are supported.
	 * Override and return true to implement.
	 */
	protected boolean hasArrayRead()
	{
		return false;
	}

    /**
     * Answer whether this transaction uses Java instances in cache.
     * 
     * @return true if cache will be ignored, otherwise false
     */
    public final boolean hasIgnoreCache()
    {
        return ignoreCache;
    }

    /**
     * Answer whether this transaction uses Java instances in cache for reads.
     * 
     * @return true if cache will be ignored, otherwise false
     */
    public final boolean hasIgnoreCacheRead()
    {
        return ignoreCacheRead;
    }

    /**
     * Increases the transaction level. If the level is 0 before increasing, we
     * need to initialize the transaction; otherwise, we create a nested
     * transaction.
     */
    private void increaseLevel()
    {
        // A begin at level 1 or more nests and throws unless the factory enables nested
        // transactions.
        if (getLevel() == 0)
            initialize();
        else if (!isNestedTransactionsAllowed())
            throw pcManager.bindingSupport ().transactionNested();
    }

    /**
     * Initializes this instance initially.
     */
    protected final void initialize()
    {
        bookkeeper = new Bookkeeper(this);
        // create lock service if needed
        LocalDatabase database = pcManager.getDatabase();
        lockService = database.createLockService(this);
		// Class-lock bookkeeping exists only at isolation level 3 with a lock service, which
		// setClassLock relies on.
		if (lockService != null && getIsolationLevel () >= 3) {
			classId2Flags = new MapOfIntToObject ();
		}
		if (reuseFromPersistenceManager) {
			pcManager.reuseObjects ();
		}
        // register transaction with the database
        database.registerTxn (this);

    }

    public final boolean isActive()
    {
        return getLevel() > 0;
    }

    public boolean isActiveOrFinishing()
    {
		return getLevel() > 0
				|| (flags & 0x100) != 0
				|| (flags & 0x40) != 0
				|| (flags & 0x80) != 0;
	}

	public final boolean isEmpty()
	{
		return bookkeeper.isEmpty ();
	}

    final boolean isNestedTransactionsAllowed()
    {
        return pcManager.getLocalPersistenceManagerFactory()
                .isNestedTransactionsEnabled();
    }

	protected final boolean isOptimistic()
	{
		return optimistic != OPTIMISTIC_DISABLED;
	}

	protected final boolean isProcessing()
	{
		return (getFlags() & 0x209c0) != 0;
	}

    public final boolean isReadOnly()
    {
        return (getFlags() & 0x20) != 0;
    }

	/**
	 * Locks an object in the given mode.
	 * 
	 * @param pc the object to lock.
	 * @param lockType the lock type.
	 */
	public final void lock(Object pc, int lockType)
	{
		PersistenceCapable obj = pcManager.cast2persistent(pc);
        // An object owned by another transaction is accepted only if this persistence manager can
        // awake it. It is locked first and awoken afterwards.
        if (getPersistenceManager().currentTransaction() != this) {
            if (!canAwakeWithObjectManager(obj))
                throw bindingSupport().transactionConflict(obj);
        }
        LocalStateManager pcHandler = pcManager.getStateManager(obj);
		if (pcHandler == null) {
			throw bindingSupport().objectIsTransient(obj);
		}
		// Passed as explicit, so the lock is taken even in optimistic mode. lockType is narrowed
		// to short.
		setLock (pcHandler, (short) lockType, true);
        if (getPersistenceManager().currentTransaction() != this) {
	        if (canAwakeWithObjectManager(obj))
                pcManager.awake(obj);
		}
	}

    /**
     * Locks a list of objects.
     * 
     * @param iter
     *            iterator over objects to lock.
     * @param lockType
     *            the lock type.
     */
	public final void lockAll(Iterator iter, int lockType)
	{
		while (iter.hasNext()) {
			lock (iter.next(), lockType);
		}
	}

	/**
	 * Lookups an object with the given name.
	 */
	public final Object lookup(String name)
	{
		assertActive ();
		return bookkeeper.lookup (name);
	}

    /**
     * Answers the number of modified objects.
     * 
     * @return  the number of modified objects.
     */
    public int modifiedObjects()
    {
        assertNotProcessing ();
        return bookkeeper.modifiedObjects();
    }

	/**
	 * Prepares the transaction.
	 */
	public final int prepare()
	{
		if (getLevel() > 1)
            throw runtime ("prepare only allowed on lowest level.");
        assertNotProcessing ();
		setProcessing (2048);
		throw runtime ("not yet implemented");
	}

	private final RuntimeException readonlyEx (String message)
	{
		return pcManager.bindingSupport ().transactionIsReadonly (message);
	}

	/**
	 * Registers a BoundToTransaction in a synchronized way.
	 */
    public final void register(BoundToTransaction obj)
    {
        synchronized (syncObject) {
            if (dependants == null)
                dependants = new ArrayList();
            dependants.add(obj);
        }
    }
    
    /**
	 * Releases the locks held on the given state manager.
     */
    protected void release(LocalStateManager rw)
    {
        // While commit, abort, checkpoint, prepare or flush runs, only the local marks are
        // dropped, without calls to the lock service.
        if (isProcessing()) {
            rw.clearLocks();
            return;
        }

        if ((getFlags() & 0x8000) == 0) {
            // only unlock if unlockWhenDropped is set
            return;
        }

        // Each of the eight lock bits is released separately, through the lock service when one
        // exists.
        unsetLock(rw, (short) 2048);
        unsetLock(rw, (short) 64);
        unsetLock(rw, (short) 32);
        unsetLock(rw, (short) 16);
        unsetLock(rw, (short) 8);
        unsetLock(rw, (short) 4);
        unsetLock(rw, (short) 2);
        unsetLock(rw, (short) 1);
    }

	/**
	 * Abort this transaction.
	 */
    public final void rollback()
    {
    	// No assertModifiable() here. Attempting to rollback a readonly
    	// transaction should not raise an exception.
    	assertActive();
        assertNotProcessing();
		LocalPersistenceManager pm = pcManager;
		pm.getEventSink ().fireAbort (pm, getLevel ());
		boolean completed = false;
        setProcessing(256);
		try {
			// The abort state is set before bookkeeper.abort. terminate therefore runs _abort and
			// the lock service is aborted even if abort throws.
			bookkeeper.abort();
			/*
			 * pre-terminate goes to all callbacks to reset their state
			 */
			if (getLevel() == 0) {
				callPreTerminate();
			}
			completed = true;
		} finally {
			decreaseLevel();
			// abort lock service independent of resource status.
			terminateLockService();
			// The persistence manager is cleared only once the outermost level has ended.
			if (getLevel() == 0)
				pm.clear();
			setProcessing(0);
			pm.getEventSink ().fireAborted (pm, completed);
		}
    }

	/**
	 * Throws a subclass of RuntimeException with the given message.
	 */
	public final RuntimeException runtime (String message)
	{
		// Always throws. The declared return type only lets callers write "throw runtime(...)" so
		// the compiler sees the branch end. Calls written without "throw", as in checkPM and
		// flush, still throw.
		throw pcManager.bindingSupport ().runtime (message);
	}

	/**
	 * Throws a subclass of RuntimeException with the given message and nested
	 * exception.
	 */
	protected final RuntimeException runtime (String message, Exception e)
	{
		throw pcManager.bindingSupport ().runtime (message, e);
	}

	/**
	 * Sets a lock on a given class. If lock service is not enabled, method 
	 * exits immediately.
	 * If a lock was already established, no further action.
	 * If an intent-exclusive lock is acquired for a class then the same lock
	 * is also acquired for its base classes.
	 * 
	 * @param classId the class to lock.
	 * @param lockFlag the lock to acquire.
	 */
	public final void setClassLock (int classId, short lockFlag)
	{
		if (lockService == null)
			return;
		ClassManager cm = pcManager.getClassManager ();
		// Class locks are tracked and requested only when initialize created classId2Flags: a lock
		// service existed and the isolation level was 3 or higher at the first begin. Otherwise
		// this method does nothing.
		if (classId2Flags != null) {
			short[] flagsPtr = (short[]) classId2Flags.get (classId);
			if (flagsPtr == null) {
				// A one-element array serves as a mutable holder, so later flag updates need no
				// second put.
				classId2Flags.put (classId, flagsPtr = new short[1]);
			}
			// Each lock flag is requested from the lock service at most once per class and
			// transaction. The recursion over base classes stops at java.lang.Object or at the
			// first base class that already holds the flag.
			if ((flagsPtr[0] & lockFlag) == 0) {
				lockService.setClassLock ((short) classId, lockFlag);
				flagsPtr[0] = (short) (flagsPtr[0] | lockFlag);
				// transitive supertype lock treatment
		        if (lockFlag == 64) {
					ClassMetaData meta = cm.getClassMetaData (classId);
					if (!meta.isJavaLangObject ()) {
						setClassLock (meta.getBaseClass ().getClassId(), lockFlag);
					}
		        }
			}
		}
	}

    final void setFlag(int flag, boolean on)
    {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

	/**
	 * Sets a lock on an object. Implicit locks are skipped in optimistic
	 * transactions.
	 */
	final void setLock (LocalStateManager pc, short lockType, boolean explicit)
	{
		// optimistic handling
		if (isOptimistic () && !explicit) {
			// Explicit locks from lock() still go through in optimistic mode. Only implicit read,
			// write and delete locks are skipped.
			return;
		}

        // The state manager is marked only after the lock service granted the lock, so a failing
        // setLock leaves the object unmarked and a later call tries again.
        if (!pc.isLocked(lockType)) {
            if (lockService != null) {
				LocalPersistenceManager pm = pcManager;
				pm.getEventSink ().fireTryLock (pm, pc.getPersistenceCapable (), lockType);
				lockService.setLock(pc, lockType);
            }
            pc.setLock(lockType);
        }
	}

    /**
     * Sets the name of the transaction.
     * 
     * @param name
     *            the name of the transaction
     */
    public void setName(String name)
    {
        this.name = name;
    }

	/**
	 * @see javax.jdo.Transaction#setNontransactionalRead
	 */
	public final void setNontransactionalRead (boolean nontransactionalRead)
	{
		if (nontransactionalRead)
			throw bindingSupport ().unsupported ("setNontransactionalRead(true)");
	}

	/**
	 * @see javax.jdo.Transaction#setNontransactionalWrite
	 */
	public final void setNontransactionalWrite (boolean nontransactionalWrite)
	{
		if (nontransactionalWrite)
			flags |= 0x10;
		else
			flags &= ~0x10;
	}

	private void setOptimistic (String optimisticString)
	{
		if (optimisticString == null) {
			return;
		}
		if (optimisticString.equals ("jdo")) {
			setOptimistic (true);
		} else if (optimisticString.equals ("repeatableRead")) {
			checkOptimisticAllowed ();
			optimistic = OPTIMISTIC_REPEATABLE_READ;
		} else if (optimisticString.equals ("noLostUpdates")) {
			checkOptimisticAllowed ();
			optimistic = OPTIMISTIC_NO_LOST_UPDATES;
		} else {
			optimistic = OPTIMISTIC_DISABLED;
		}
	}

	/**
	 * Enables (or disables) the optimistic transactions feature for this instance.
	 * Standard JDO method.
	 */
	public final void setOptimistic (boolean optimistic) {
		if (optimistic)
			checkOptimisticAllowed ();
		// checkOptimisticAllowed runs first, so an unsupported product or a database cache is
		// reported before the level check.
		if (getLevel () != 0) {
			throw bindingSupport ().canRetryRuntime ("Transaction must not be started.");
		}
		if (optimistic) {
			this.optimistic = OPTIMISTIC_JDO;
		} else {
			this.optimistic = OPTIMISTIC_DISABLED;
		}
	}
	
	/**
	 * Only one processing state can be set at a time. The mask 0x209c0 covers commit (0x40),
	 * checkpoint (0x80), abort (0x100), prepare (0x800) and flush (0x20000). For example, flags
	 * 0x8041 with setProcessing(0x100) become 0x8101.
	 */
	private final void setProcessing(int processingFlag)
	{
		// clear previous processing states.
		flags &= ~0x209c0;
		flags |= processingFlag;
	}

    /**
     * Sets up the transaction properties. Defaults are taken from the
     * persistence manager factory and overridden by the given properties.
     */
    public void setProperties(Properties properties)
	{
        this.properties = properties;

		// set default properties
		flags = 0;
		if (pcManager.getPersistenceManagerFactory().getRetainValues())
			flags |= 8;
		if (pcManager.getPersistenceManagerFactory().getNontransactionalWrite ())
			flags |= 0x10;
		setRestoreValues (pcManager.getPersistenceManagerFactory ().getRestoreValues ());
		setOptimistic (pcManager.getPersistenceManagerFactory ().getOptimistic ());
		// override with optional Properties
        if (this.properties != null) {
			// Keys outside the list registered in the static block are rejected before any value
			// is read.
			String invalidKey = checker.findInvalidKey (this.properties);
			if (invalidKey != null)
				throw runtime
					("invalid key '" + invalidKey + "' in transaction property list");
			
			setRestoreOnAbort (getBooleanProperty 
				("restoreOnAbort",
				pcManager.getPersistenceManagerFactory ().getRestoreValues ()));
			boolean shareThread
				= getBooleanProperty ("shareThread", false); 
			// Null keeps the factory setting, and an unrecognised value disables optimism. Only
			// "jdo" goes through the level check of setOptimistic(boolean).
			setOptimistic (this.properties.getProperty ("optimistic"));
			if (shareThread)
				flags |= 4;
			else
				flags &= ~4;
			if (getBooleanProperty ("readAfterTerminate",
					pcManager.getPersistenceManagerFactory ().getRetainValues ()))
				flags |= 8;
			else
				flags &= ~8;
			if (getBooleanProperty ("readAfterDelete", false))
				flags |= 0x100000;
			else
				flags &= ~0x100000;
			// retain values and nontransactional write
			if (getBooleanProperty ("writeAfterTerminate", false))
				flags |= 0x18;
			// writeAfterTerminate above only adds bits 8 and 0x10. false leaves what
			// readAfterTerminate and the factory set.
			if (getBooleanProperty ("readOnly", false))
				flags |= 0x20;
			else
				flags &= ~0x20;
			if (getBooleanProperty ("nullOutNonPersistent", false))
				flags |= 0x200;
			else
				flags &= ~0x200;
			if (getBooleanProperty ("downgradeLocksOnCheckpoint", false))
				flags |= 0x400;
			else
				flags &= ~0x400;
			if (getBooleanProperty ("unlockWhenDropped", true))
				flags |= 0x8000;
			else
				flags &= ~0x8000;
			if (getBooleanProperty ("clearAfterTerminate", false))
				flags |= 0x10000;
			else
				flags &= ~0x10000;
			// This is the bit flush() checks. shadowIndexes below may also set it, but
			// shadowIndexes=false clears only 0x80000, not this bit.
			if (getBooleanProperty ("enableFlush", false))
				flags |= 0x40000;
			else
				flags &= ~0x40000;
			// shadow indexes also enable flushing
			if (getBooleanProperty ("shadowIndexes", false))
				flags |= 0xc0000;
			else
				flags &= ~0x80000;
			this.priority = (short) Short.parseShort (this.properties.getProperty
				("priority", "0")
			);
			// Byte.parseByte throws NumberFormatException outside -128..127. The 0..3 range is
			// checked only after the lock settings are parsed.
			this.isolationLevel = (byte) Byte.parseByte (this.properties.getProperty 
				("isolationLevel", Integer.toString (DEFAULT_ISOLATION_LEVEL))
			);
			// -1 applies to both lock settings when the key is absent.
			this.lockTimeOut = Integer.parseInt (this.properties.getProperty ("lockTimeOut", "-1"));
			this.lockRetry = Integer.parseInt (this.properties.getProperty ("lockRetry", "-1"));
			if (this.isolationLevel < 0 || this.isolationLevel > 3)
				runtime ("invalid isolation level");
			this.autoFlush = Integer.parseInt (this.properties.getProperty ("autoFlush", "250"));
			this.forceReadLocks = getBooleanProperty ("forceReadLocks", false);
			setRestoreNewBoundObjectsOnAbort (
				 getBooleanProperty(
					"restoreNewBoundObjectsOnAbort",
					pcManager.getPersistenceManagerFactory().getRestoreValues()));

			// reuseFromObjectManger defaults to false.

			this.reuseFromPersistenceManager
				= getBooleanProperty ("reuseFromObjectManager", false);

			// calculate ignore cache switches
			this.ignoreCache = getBooleanProperty ("ignoreCache", false);
			// Derived default: true when ignoreCache is set, or at isolation level 0 without
			// forceReadLocks. For example, isolationLevel=0, forceReadLocks=false and no
			// ignoreCacheRead key give true. An explicit ignoreCacheRead key overrides the result
			// either way.
			this.ignoreCacheRead = false;
			if (ignoreCache) {
				this.ignoreCacheRead = true;
			} else if (isolationLevel == 0) {
				if (!this.forceReadLocks) {
					this.ignoreCacheRead = true;
				}
			}
			this.ignoreCacheRead 
				= getBooleanProperty ("ignoreCacheRead", this.ignoreCacheRead);
		}
	}

	/**
     * Sets whether modified objects that are new should be reverted to
     * transient, new on abort.
     * 
     * @param restore
     *            restore 
     */
	public final void setRestoreNewBoundObjectsOnAbort (boolean restore)
	{
        if (restore)
            flags |= 2;
        else
            flags &= ~2;
    }

    /**
     * Sets whether modified objects should be reverted to their former values
     * on abort.
     * 
     * @param restore
     *            restore property.
     */
    public final void setRestoreOnAbort(boolean restore)
    {
        if (restore)
            flags |= 1;
        else
            flags &= ~1;
    }

	/**
	 * @see javax.jdo.Transaction#setRestoreValues
	 */
	public final void setRestoreValues (boolean restoreValues)
	{
		setRestoreOnAbort (restoreValues);
		setRestoreNewBoundObjectsOnAbort(restoreValues);
	}

    public final void setRetainValues(boolean retain)
    {
        if (retain)
            flags |= 8;
        else
            flags &= ~8;
    }

	public final void setSynchronization (Synchronization sync)
	{
		// Refused between beforeCompletion and afterCompletion of the outermost commit.
		if (syncChangeAllowed) {
			this.syncCallback = sync;
		} else {
			throw exception ().syncChangeNotAllowed ();
		}
	}

	/**
	 * Terminates the transaction and does all necessary clean up.
	 */
	protected void terminate()
	{
		// _commit runs only while the commit state 0x40 is set. If it throws, switching to the
		// abort state makes terminateLockService abort the lock service, and the synchronization
		// receives STATUS_ROLLEDBACK.
		boolean done = false;
		try {
			if ((flags & 0x100) != 0) {
				_abort();
			}
			if ((flags & 0x40) != 0) {
				try {
					_commit();
					done = true;
				} finally {
					if (!done)
						setProcessing(256);
				}
			}
		} finally {
			pcManager.getDatabase ().unregisterTxn (this);

			if (dependants != null) {
				// copy contents and set dependant pointer to null
				Object[] elems = dependants.toArray ();
				for (int i = elems.length - 1; i >= 0; i--) {
					((BoundToTransaction) elems[i]).transactionTerminated ();
				}
				// A register call after termination starts a fresh list.
				dependants = null;
			}
		    
			// Runs in the finally, so afterCompletion is delivered even when _abort or _commit
			// throws. done is true only after a successful _commit.
			completionSynchronization(false, done);	            
		}
	}

    /**
     * Commits or aborts the lock service once the level has dropped to 0.
     */
    private void terminateLockService()
    {
        if (getLevel() == 0 && lockService != null) {
            // The commit state survives only on the successful commit path. Rollback, a failed
            // verification or a failed commit leave the abort state, so the lock service is
            // aborted.
            if ((flags & 0x40) != 0) {
                lockService.commit();
            } else {
                lockService.abort();
            }
        }
    }

	/**
     * Answer the transaction name and database.
     * 
     * @return transaction name and database.
     */
    public String toString()
    {
        String txnName = getName();
        if (txnName == null) {
            txnName = "<unnamed>";
        }
		String s = "transaction " + txnName + " on "
			+ pcManager.getDatabase ().toString ();
        if (getPriority() != 0) {
            s += " (priority " + getPriority() + ")";
        }
        return s;
    }

    /**
     * Removes the object with the given name from the binding directory.
     * 
     * @param name
     *            the name of the object tp remove from the binding directory.
     */
    public final void unbind(String name)
    {
        assertActive ();
        assertModifiable ();
        bookkeeper.unbind(name);
    }
    
    /**
     * Removes the BoundToTransaction from the listening object collection in
     * a synchronized way.
     */
    final void unregister(BoundToTransaction obj)
    {
        synchronized (syncObject) {
            if (dependants != null) {
                dependants.remove(obj);
            }
        }
    }

    final void unsetLock(LocalStateManager pc, short lockType)
    {
        if (pc.isLocked(lockType)) {
            if (lockService != null) {
                lockService.unsetLock(pc, lockType);
            }
            pc.unsetLock(lockType);
        }
    }

	public boolean verifySeals(ArrayList objects, ArrayList pcs, Hashtable uniqueKeys,
			boolean acquireLocks, boolean assumeObjectCreation)
	{
		throw bindingSupport().unsupported ("verifySeals() not supported");
	}

    final void writeLock(LocalStateManager pc)
    {
        assertModifiable();
        setLock(pc, (short) 64, false);
    }

    // JDO 2 methods. A transaction is never marked rollback-only.

    public boolean getRollbackOnly()
    {
        return false;
    }

    public void setRollbackOnly()
    {
        throw bindingSupport().unsupported("setRollbackOnly");
    }
}
