package com.midaza.rt.db.tracked;

/**
 * A collection whose elements can be handed over as an array that is taken in only when the
 * collection is first used. Readers fill collections this way, so that no element is hashed or
 * compared while the owner is still being read; writers take the pending array back unchanged.
 */
public interface LazyInitializableCollection {

    /**
     * The pending elements (an Object[]), or null if the collection holds its elements itself.
     */
    Object tempGet();

    /**
     * Replaces the elements of the collection by the given ones, which are taken in on first
     * use. The array is kept, not copied.
     */
    void tempSet(Object[] elements);
}
