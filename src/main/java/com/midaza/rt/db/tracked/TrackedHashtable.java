/*
 * Keeps a Hashtable whose entries arrive as two index-matched arrays and are put in only on first
 * use. tempSet parks the arrays, and the private init replays them with super.put at the top of
 * each reading, changing and view method, then drops them. Changing methods call dirty, which
 * passes the state manager to Tracking.makeDirty, before they delegate. Views are wrapped by
 * Tracking with this table as owner.
 */
package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.jdo.spi.StateManager;

/**
 * The tracked form of java.util.Hashtable.
 * <p>
 * Every method takes in the pending content first (see {@link LazyInitializableMap}).
 * The methods that change the content, and the views that are handed out, mark the owner dirty
 * before a change.
 */
public class TrackedHashtable extends Hashtable implements TrackedJavaMap {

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
     * Paired by index with tempKeys, since init reads values[i] for each keys[i]. While tempKeys
     * is set, this must be non-null and at least as long, and any extra values are ignored.
     */
    private Object[] tempValues;

    public TrackedHashtable() {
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

    /**
     * Clears through super.clear rather than the override, so the old pending entries are not
     * replayed and no dirty call is made. For example, a table holding a=1 that is given keys {b}
     * and values {2} then reports only b.
     */
    public void tempSet(Object[] keys, Object[] values) {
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
            // Hashtable does for a null key or value, the entries not yet put are lost. A repeated
            // key keeps its last value: keys {a, a} with values {1, 2} give a=2.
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
        // even if cloning throws. Because init ran first, the copy's pending fields are null as
        // well.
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

    public boolean contains(Object value) {
        init();
        return super.contains(value);
    }

    public Enumeration keys() {
        init();
        return super.keys();
    }

    public Enumeration elements() {
        init();
        return super.elements();
    }


    // changing

    public Object put(Object key, Object value) {
        init();
        // dirty comes first, whatever the outcome: a put with a null key throws, and remove of an
        // absent key changes nothing, yet in both cases Tracking.makeDirty has already been
        // called.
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


    // views

    public Set keySet() {
        init();
        return (Set) Tracking.view(this, super.keySet(), Set.class);
    }

    public Collection values() {
        init();
        return (Collection) Tracking.view(this, super.values(), Collection.class);
    }

    public Set entrySet() {
        init();
        // The entry set goes through Tracking.entrySetView instead of Tracking.view, the call used
        // for the key set and the values.
        return (Set) Tracking.entrySetView(this, super.entrySet());
    }
}
