package com.midaza.rt.db;

/**
 * The lock service of a transaction, made by LocalDatabase.createLockService (null means that the
 * database takes no locks). Lock types are bit flags: 16 reads, 64 writes and 2048 deletes; 64 on
 * a class is the intent to change its instances.
 */
public interface LockService {

    /**
     * Aborts: gives back every lock of the transaction.
     */
    void abort();

    /**
     * Called after a checkpoint committed; the locks are kept.
     */
    void checkpoint();

    /**
     * Commits: gives back every lock of the transaction.
     */
    void commit();

    /**
     * Locks a class for the transaction.
     */
    void setClassLock(short classId, short lockType);

    /**
     * Locks an object; throws when the lock is not granted.
     */
    void setLock(LocalStateManager sm, short lockType);

    /**
     * Whether reading an object locks it implicitly, so that no explicit read lock is needed.
     */
    boolean supportsImplicitReadLocks();

    /**
     * Gives back one lock of an object.
     */
    void unsetLock(LocalStateManager sm, short lockType);

    /**
     * Checks before commit, checkpoint and flush that the locks still hold; throws otherwise.
     */
    void verify();
}
