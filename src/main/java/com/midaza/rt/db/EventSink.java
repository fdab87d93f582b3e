package com.midaza.rt.db;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

/**
 * Receives the events of a factory, of its persistence managers and of their
 * transactions and objects. The factory holds one sink
 * ({@link LocalPersManagerFactory#setEventSink(EventSink)}) and hands it to each
 * of its persistence managers; {@link NullEventSink} ignores everything.
 * <p>
 * The "fireX" events come before an operation, the "fireXed" events after it;
 * a boolean argument of the latter tells whether the operation completed.
 */
public interface EventSink
{
    // factory and database

    /** A database is about to be opened. */
    void fireOpen(LocalPersManagerFactory pmf);

    /** A database was opened. */
    void fireOpened(LocalPersManagerFactory pmf);

    /** A pooled database is about to be closed. */
    void fireClose(LocalPersManagerFactory pmf);

    /** A pooled database was closed. */
    void fireClosed(LocalPersManagerFactory pmf);

    /** A persistence manager is about to be created. */
    void fireCreate(LocalPersManagerFactory pmf);

    /** A persistence manager was created. */
    void fireCreated(PersistenceManager pm);

    /** A persistence manager is about to be closed. */
    void fireClose(LocalPersistenceManager pm);

    /** A persistence manager of the factory was closed. */
    void fireClosed(LocalPersManagerFactory pmf, LocalPersistenceManager pm);

    // transactions; level is the nesting level of the transaction

    void fireBegin(LocalPersistenceManager pm, int level);

    void fireBegun(LocalPersistenceManager pm, int level);

    void fireCommit(LocalPersistenceManager pm, int level);

    void fireCommitted(LocalPersistenceManager pm, boolean completed);

    void fireCheckpoint(LocalPersistenceManager pm, int level);

    void fireCheckpointed(LocalPersistenceManager pm, boolean completed);

    void fireAbort(LocalPersistenceManager pm, int level);

    void fireAborted(LocalPersistenceManager pm, boolean completed);

    // objects

    void firePreRead(LocalPersistenceManager pm, PersistenceCapable pc);

    void firePostRead(LocalPersistenceManager pm, PersistenceCapable pc);

    /**
     * @param isNew whether the object is written for the first time
     */
    void firePreWrite(LocalPersistenceManager pm, PersistenceCapable pc, boolean isNew);

    void firePostWrite(LocalPersistenceManager pm, PersistenceCapable pc, boolean isNew,
                       boolean completed);

    /** A persistent object is about to be changed. */
    void firePreModify(LocalPersistenceManager pm, PersistenceCapable pc);

    void firePreDelete(LocalPersistenceManager pm, PersistenceCapable pc);

    void firePostDelete(LocalPersistenceManager pm, PersistenceCapable pc, boolean completed);

    /**
     * An object was taken into the persistence manager.
     * @param fromDatabase false when it was made for an object id, true when
     * an existing state manager was taken over
     */
    void fireActivated(LocalPersistenceManager pm, PersistenceCapable pc, boolean fromDatabase);

    /** An object was let go by the persistence manager. */
    void fireDeactivated(LocalPersistenceManager pm, PersistenceCapable pc);

    /** A lock of the given type is about to be requested for the object. */
    void fireTryLock(LocalPersistenceManager pm, PersistenceCapable pc, short lockType);

    // connection (client/server backends)

    /**
     * The connection to the server was lost.
     * @return false to cancel the reconnect
     */
    boolean fireDisconnected(LocalPersManagerFactory pmf, Exception reason);

    /**
     * An attempt to reconnect failed.
     * @param reason the exception that caused the reconnect
     * @param failure the exception of the failed attempt
     * @return true to try again
     */
    boolean fireReconnectFailed(LocalPersManagerFactory pmf, RuntimeException reason,
                                RuntimeException failure);

    /**
     * The factory's database was reconnected.
     * @param reason the exception that caused the reconnect
     */
    void fireReconnectSucceeded(LocalPersManagerFactory pmf, RuntimeException reason);

    // schema evolution

    /**
     * Whether someone listens to the conversion of objects stored with an
     * older version of their class.
     */
    boolean hasConversionListener();
}
