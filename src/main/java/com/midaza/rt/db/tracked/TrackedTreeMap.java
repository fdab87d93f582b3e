/*
 * Keeps a TreeMap whose entries arrive as two index-matched arrays and are put in only on first
 * use, sorted by the keys' natural ordering. tempSet parks the arrays, and the private init
 * replays them with super.put at the top of each reading, changing and view method, then drops
 * them. Changing methods call dirty, which passes the state manager to Tracking.makeDirty, before
 * they delegate. The key, value and sub map views go through Tracking with this map as owner.
 */
package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.jdo.spi.StateManager;

/**
 * The tracked form of java.util.TreeMap, and the implementation of the SortedMap fields. Its keys
 * are ordered naturally; a comparator is not kept (see CollectionHelper.checkMap).
 * <p>
 * Every method takes in the pending content first (see {@link LazyInitializableMap}).
 * The methods that change the content, and the views that are handed out, mark the owner dirty
 * before a change.
 */
public class TrackedTreeMap extends TreeMap implements TrackedJavaMap {

    /**
     * The state manager of the owner, or null.
     */
    private transient StateManager jdoStateManager;

    /**
     * The keys and values of the pending entries, or null; see
     * {@link #tempSet(Object[], Object[])}.
     */
    private Object[] tempKeys;
    /**
     * Paired by index with tempKeys. While tempKeys is set, this must be non-null and at least as
     * long, and any extra values are ignored.
     */
    private Object[] tempValues;

    public TrackedTreeMap() {
    }

    public StateManager _pt_getStateManager() {
        return jdoStateManager;
    }

    public void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = sm;
    }

    /**
     * Reads the pending keys without putting them in, and returns null once init has run.
     */
    public Object tempKeysGet() {
        return tempKeys;
    }

    public Object tempValuesGet() {
        return tempValues;
    }

    public void tempSet(Object[] keys, Object[] values) {
        // super.clear skips the override, so the old pending entries are not replayed and no dirty
        // call is made. The current entries are dropped.
        super.clear();
        tempKeys = keys;
        tempValues = values;
    }

    /**
     * Takes in the pending entries.
     */
    private void init() {
        if (tempKeys != null) {
            Object[] keys = tempKeys;
            Object[] values = tempValues;
            // Cleared before the loop so a nested call finds nothing pending. If a put throws, as
            // it does for a null key or for keys that are not mutually Comparable, the rest are
            // lost. Array order does not matter: keys {b, a} give firstKey a, and a repeated key
            // keeps its last value.
            tempKeys = null;
            tempValues = null;
            for (int i = 0; i < keys.length; i++) {
                super.put(keys[i], values[i]);
            }
        }
    }

    private void dirty() {
        Tracking.makeDirty(jdoStateManager);
    }

    /**
     * The copy has the same content and no owner.
     */
    public Object clone() {
        init();
        // Cleared around super.clone so the copy has no state manager, and restored in finally
        // even if cloning throws. After init, the copy's pending fields are null too.
        StateManager sm = jdoStateManager;
        jdoStateManager = null;
        try {
            return super.clone();
        } finally {
            jdoStateManager = sm;
        }
    }

    // reading

    public int size() {
        init();
        return super.size();
    }

    public boolean isEmpty() {
        init();
        return super.isEmpty();
    }

    public boolean containsKey(Object key) {
        init();
        return super.containsKey(key);
    }

    public boolean containsValue(Object value) {
        init();
        return super.containsValue(value);
    }

    public Object get(Object key) {
        init();
        return super.get(key);
    }

    public Object getOrDefault(Object key, Object defaultValue) {
        init();
        return super.getOrDefault(key, defaultValue);
    }

    public void forEach(BiConsumer action) {
        init();
        super.forEach(action);
    }

    public boolean equals(Object o) {
        init();
        return super.equals(o);
    }

    public int hashCode() {
        init();
        return super.hashCode();
    }

    public String toString() {
        init();
        return super.toString();
    }

    public Comparator comparator() {
        // Only the no-argument constructor exists, so no comparator is set and this returns null.
        init();
        return super.comparator();
    }

    public Object firstKey() {
        // Throws NoSuchElementException on an empty map, as lastKey does. firstEntry and lastEntry
        // return null instead.
        init();
        return super.firstKey();
    }

    public Object lastKey() {
        init();
        return super.lastKey();
    }

    public Map.Entry firstEntry() {
        // Returned unwrapped. TreeMap's navigation entries are snapshots whose setValue throws
        // UnsupportedOperationException, so no change reaches the map through them.
        init();
        return super.firstEntry();
    }

    public Map.Entry lastEntry() {
        init();
        return super.lastEntry();
    }

    public Map.Entry lowerEntry(Object key) {
        // With keys 10, 20 and 30: lowerKey(20) is 10, floorKey(25) is 20, ceilingKey(25) is 30,
        // and higherKey(30) is null.
        init();
        return super.lowerEntry(key);
    }

    public Object lowerKey(Object key) {
        init();
        return super.lowerKey(key);
    }

    public Map.Entry floorEntry(Object key) {
        init();
        return super.floorEntry(key);
    }

    public Object floorKey(Object key) {
        init();
        return super.floorKey(key);
    }

    public Map.Entry ceilingEntry(Object key) {
        init();
        return super.ceilingEntry(key);
    }

    public Object ceilingKey(Object key) {
        init();
        return super.ceilingKey(key);
    }

    public Map.Entry higherEntry(Object key) {
        init();
        return super.higherEntry(key);
    }

    public Object higherKey(Object key) {
        init();
        return super.higherKey(key);
    }


    // changing

    public Object put(Object key, Object value) {
        init();
        // dirty comes first, whatever the outcome: remove of an absent key, or a put with a null
        // key, which throws, has still called Tracking.makeDirty.
        dirty();
        return super.put(key, value);
    }

    public void putAll(Map m) {
        init();
        dirty();
        super.putAll(m);
    }

    public Object remove(Object key) {
        init();
        dirty();
        return super.remove(key);
    }

    public boolean remove(Object key, Object value) {
        init();
        dirty();
        return super.remove(key, value);
    }

    public void clear() {
        init();
        dirty();
        super.clear();
    }

    public Object putIfAbsent(Object key, Object value) {
        init();
        dirty();
        return super.putIfAbsent(key, value);
    }

    public Object replace(Object key, Object value) {
        init();
        dirty();
        return super.replace(key, value);
    }

    public boolean replace(Object key, Object oldValue, Object newValue) {
        init();
        dirty();
        return super.replace(key, oldValue, newValue);
    }

    public void replaceAll(BiFunction function) {
        init();
        dirty();
        super.replaceAll(function);
    }

    public Object compute(Object key, BiFunction remappingFunction) {
        init();
        dirty();
        return super.compute(key, remappingFunction);
    }

    public Object computeIfAbsent(Object key, Function mappingFunction) {
        init();
        dirty();
        return super.computeIfAbsent(key, mappingFunction);
    }

    public Object computeIfPresent(Object key, BiFunction remappingFunction) {
        init();
        dirty();
        return super.computeIfPresent(key, remappingFunction);
    }

    public Object merge(Object key, Object value, BiFunction remappingFunction) {
        init();
        dirty();
        return super.merge(key, value, remappingFunction);
    }

    public Map.Entry pollFirstEntry() {
        // Returns null on an empty map, after dirty has already run.
        init();
        dirty();
        return super.pollFirstEntry();
    }

    public Map.Entry pollLastEntry() {
        init();
        dirty();
        return super.pollLastEntry();
    }


    // views

    public Set keySet() {
        init();
        // init runs first so the view, which is backed by this map's entries, starts over the full
        // content.
        return (Set) Tracking.view(this, super.keySet(), Set.class);
    }

    public Collection values() {
        init();
        return (Collection) Tracking.view(this, super.values(), Collection.class);
    }

    public Set entrySet() {
        init();
        return (Set) Tracking.entrySetView(this, super.entrySet());
    }

    public NavigableSet navigableKeySet() {
        init();
        return (NavigableSet) Tracking.view(this, super.navigableKeySet(), NavigableSet.class);
    }

    public NavigableSet descendingKeySet() {
        init();
        return (NavigableSet) Tracking.view(this, super.descendingKeySet(), NavigableSet.class);
    }

    public NavigableMap descendingMap() {
        init();
        return (NavigableMap) Tracking.view(this, super.descendingMap(), NavigableMap.class);
    }

    public SortedMap headMap(Object toKey) {
        // With keys 1, 2 and 3, headMap(2) covers 1 and headMap(2, true) covers 1 and 2. The
        // TreeMap sub map throws IllegalArgumentException for a put outside its range.
        init();
        return (SortedMap) Tracking.view(this, super.headMap(toKey), SortedMap.class);
    }

    public NavigableMap headMap(Object toKey, boolean inclusive) {
        init();
        return (NavigableMap) Tracking.view(this,
            super.headMap(toKey, inclusive), NavigableMap.class);
    }

    public SortedMap tailMap(Object fromKey) {
        init();
        return (SortedMap) Tracking.view(this, super.tailMap(fromKey), SortedMap.class);
    }

    public NavigableMap tailMap(Object fromKey, boolean inclusive) {
        init();
        return (NavigableMap) Tracking.view(this,
            super.tailMap(fromKey, inclusive), NavigableMap.class);
    }

    public SortedMap subMap(Object fromKey, Object toKey) {
        // subMap(1, 3) on keys 1 to 4 covers 1 and 2, since fromKey is inclusive and toKey
        // exclusive. A fromKey above toKey throws IllegalArgumentException.
        init();
        return (SortedMap) Tracking.view(this, super.subMap(fromKey, toKey), SortedMap.class);
    }

    public NavigableMap subMap(Object fromKey, boolean fromInclusive, Object toKey,
                               boolean toInclusive) {
        init();
        return (NavigableMap) Tracking.view(this,
            super.subMap(fromKey, fromInclusive, toKey, toInclusive), NavigableMap.class);
    }
}
