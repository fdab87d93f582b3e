package com.midaza.rt.util.mt;

import java.util.HashMap;
import java.util.Map;

/**
 * A readers-writer lock: many threads may read at once, one thread may
 * write, and nobody reads while it writes. Both locks are reentrant; the
 * writing thread may also read, and a thread that is the only reader may
 * start writing. A waiting writer keeps threads that don't read yet from
 * starting to read, so writers are not starved.
 */
public class RWMutex
{
    private Thread writer;
    private int writeCount;
    private int waitingWriters;
    /** Read count per reading thread. */
    private final Map readers = new HashMap();

    /**
     * Waits until no other thread writes, then takes a read lock.
     */
    public synchronized void beginRead()
    {
        Thread me = Thread.currentThread();
        Integer count = (Integer)readers.get(me);
        boolean interrupted = false;
        while (writer != me
            && (writer != null || (waitingWriters > 0 && count == null)))
            interrupted |= waitUninterruptibly();
        readers.put(me, (count == null) ? 1 : count + 1);
        if (interrupted)
            me.interrupt();
    }

    /**
     * Gives back a read lock of the current thread.
     *
     * @throws IllegalStateException if the thread holds none.
     */
    public synchronized void endRead()
    {
        Thread me = Thread.currentThread();
        Integer count = (Integer)readers.get(me);
        if (count == null)
            throw new IllegalStateException("no read lock held");
        if (count == 1)
            readers.remove(me);
        else
            readers.put(me, count - 1);
        notifyAll();
    }

    /**
     * Waits until no other thread reads or writes, then takes the write
     * lock.
     */
    public synchronized void beginWrite()
    {
        Thread me = Thread.currentThread();
        boolean interrupted = false;
        waitingWriters++;
        while ((writer != null && writer != me)
            || readers.size() > (readers.containsKey(me) ? 1 : 0))
            interrupted |= waitUninterruptibly();
        waitingWriters--;
        writer = me;
        writeCount++;
        if (interrupted)
            me.interrupt();
    }

    /**
     * Gives back the write lock once for each beginWrite. It may be given
     * back by another thread than the one that took it.
     *
     * @throws IllegalStateException if nobody writes.
     */
    public synchronized void endWrite()
    {
        if (writeCount == 0)
            throw new IllegalStateException("no write lock held");
        if (--writeCount == 0)
            writer = null;
        notifyAll();
    }

    /** Waits for a notify; returns whether the thread was interrupted. */
    private boolean waitUninterruptibly()
    {
        try
        {
            wait();
            return false;
        }
        catch (InterruptedException ex)
        {
            return true;
        }
    }
}
