/*
 * Implements EventSink with an empty body for each factory, transaction and object callback, so
 * firing an event here changes nothing. Its three boolean answers are constants, and it has no
 * fields, so one instance can serve any number of factories and threads.
 */
package com.midaza.rt.db;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

/**
 * The event sink of a factory that nobody listens to: it ignores every event,
 * lets a reconnect go ahead once and gives up after a failed one.
 */
public class NullEventSink implements EventSink
{
    public void fireOpen(LocalPersManagerFactory pmf) {}
    public void fireOpened(LocalPersManagerFactory pmf) {}
    public void fireClose(LocalPersManagerFactory pmf) {}
    public void fireClosed(LocalPersManagerFactory pmf) {}
    public void fireCreate(LocalPersManagerFactory pmf) {}
    public void fireCreated(PersistenceManager pm) {}
    public void fireClose(LocalPersistenceManager pm) {}
    public void fireClosed(LocalPersManagerFactory pmf, LocalPersistenceManager pm) {}

    /**
     * The nesting level and completed flags passed to the transaction callbacks are ignored, so a
     * caller sees the same result whatever it reports.
     */
    public void fireBegin(LocalPersistenceManager pm, int level) {}
    public void fireBegun(LocalPersistenceManager pm, int level) {}
    public void fireCommit(LocalPersistenceManager pm, int level) {}
    public void fireCommitted(LocalPersistenceManager pm, boolean completed) {}
    public void fireCheckpoint(LocalPersistenceManager pm, int level) {}
    public void fireCheckpointed(LocalPersistenceManager pm, boolean completed) {}
    public void fireAbort(LocalPersistenceManager pm, int level) {}
    public void fireAborted(LocalPersistenceManager pm, boolean completed) {}

    public void firePreRead(LocalPersistenceManager pm, PersistenceCapable pc) {}
    public void firePostRead(LocalPersistenceManager pm, PersistenceCapable pc) {}
    public void firePreWrite(LocalPersistenceManager pm, PersistenceCapable pc, boolean isNew) {}
    public void firePostWrite(LocalPersistenceManager pm, PersistenceCapable pc, boolean isNew,
                              boolean completed) {}
    public void firePreModify(LocalPersistenceManager pm, PersistenceCapable pc) {}
    public void firePreDelete(LocalPersistenceManager pm, PersistenceCapable pc) {}
    public void firePostDelete(LocalPersistenceManager pm, PersistenceCapable pc, boolean completed) {}
    /**
     * The fromDatabase flag makes no difference here: activation from the database and activation
     * from memory are both ignored.
     */
    public void fireActivated(LocalPersistenceManager pm, PersistenceCapable pc, boolean fromDatabase) {}
    public void fireDeactivated(LocalPersistenceManager pm, PersistenceCapable pc) {}
    /**
     * An empty fireTryLock neither records nor refuses the lock request; it just returns, so the
     * caller goes on.
     */
    public void fireTryLock(LocalPersistenceManager pm, PersistenceCapable pc, short lockType) {}

    /**
     * Returns true: the reconnect goes ahead.
     */
    public boolean fireDisconnected(LocalPersManagerFactory pmf, Exception reason)
    {
        return true;
    }

    /**
     * Returns false: no further attempt is made.
     */
    public boolean fireReconnectFailed(LocalPersManagerFactory pmf, RuntimeException reason,
                                       RuntimeException failure)
    {
        return false;
    }

    public void fireReconnectSucceeded(LocalPersManagerFactory pmf, RuntimeException reason) {}

    /**
     * Always false, because this sink has no way to register a listener, conversion or otherwise.
     */
    public boolean hasConversionListener()
    {
        return false;
    }
}
