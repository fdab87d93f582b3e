package com.midaza.rt.util.cache;

/**
 * An object held in a Cache.
 */
public interface Cacheable
{
    /**
     * Whether the cache may offer the object for swapping out.
     */
    public boolean isRemoveable();

    /**
     * The lower the penalty, the sooner the object is offered for swapping out.
     */
    public long swapOutPenalty();
}
