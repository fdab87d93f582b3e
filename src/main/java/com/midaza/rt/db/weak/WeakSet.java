package com.midaza.rt.db.weak;

/**
 * A set of objects (the persistence managers of a factory) from which elements are taken out one
 * at a time. The
 * implementation made by {@link WeakReferences#createWeakSet()} holds its elements weakly, so an
 * element that is no longer used elsewhere drops out; the one made by
 * {@link com.midaza.rt.db.weak.strong.AdapterImpl#createWeakSet()} holds them strongly.
 */
public abstract class WeakSet {

    protected WeakSet() {
    }

    /**
     * Adds the object; adding it again does nothing.
     */
    public abstract void add(Object o);

    /**
     * Removes the object, if it is in the set.
     */
    public abstract void remove(Object o);

    /**
     * Removes one element and returns it, or returns null if the set is empty.
     */
    public abstract Object pick();
}
