/*
 * Hands out objects from a bounded stack of returned instances and asks the wrapped factory when
 * the stack is empty. Returned objects are accepted until the array is full.
 */
package com.midaza.rt.util.resource;

public class FixedSizePool implements Factory
{
    private final Factory factory;
    private final Object reusables[];
    /**
     * Index of the top filled slot; -1 means the pool is empty.
     */
    private volatile int waterMark;
    private static final int EMPTY = -1;

    public FixedSizePool(Factory factory, int i)
    {
        waterMark = -1;
        this.factory = factory;
        reusables = new Object[i];
    }

    public void clear()
    {
        synchronized (this)
        {
            for (int i = 0; i <= waterMark; i++)
            {
                Object obj = reusables[i];
                if (obj instanceof Resource)
                    ((Resource)obj).free();
                reusables[i] = null;
            }

            waterMark = -1;
        }
    }

    public final Object create()
    {
        // This check skips the lock when nothing is pooled. It is repeated under the lock because
        // another thread may take the last object in between.
        if (waterMark != -1)
        {
            Object obj = null;
            synchronized (this)
            {
                if (waterMark != -1)
                {
                    obj = reusables[waterMark];
                    reusables[waterMark--] = null;
                    return obj;
                }
            }
        }
        return factory.create();
    }

    public int getPoolSize()
    {
        return reusables.length;
    }

    public final void reuse(Object obj)
    {
        if (obj == null || waterMark >= reusables.length)
        {
            return;
        } else
        {
            synchronized (this)
            {
                // Objects past capacity are dropped: with capacity 2 and two objects pooled, a
                // third reuse changes nothing.
                if (waterMark < reusables.length - 1)
                    reusables[++waterMark] = obj;
            }
            return;
        }
    }
}
