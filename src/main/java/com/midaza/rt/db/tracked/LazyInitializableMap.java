package com.midaza.rt.db.tracked;

/**
 * A map whose entries can be handed over as two parallel arrays that are taken in only when the
 * map is first used; see {@link LazyInitializableCollection}.
 */
public interface LazyInitializableMap {

    /**
     * The keys of the pending entries (an Object[]), or null if the map holds its entries itself.
     */
    Object tempKeysGet();

    /**
     * The values of the pending entries (an Object[], parallel to {@link #tempKeysGet()}), or
     * null if the map holds its entries itself.
     */
    Object tempValuesGet();

    /**
     * Replaces the entries of the map by keys[i] -> values[i], which are taken in on first use.
     * The arrays are kept, not copied.
     */
    void tempSet(Object[] keys, Object[] values);
}
