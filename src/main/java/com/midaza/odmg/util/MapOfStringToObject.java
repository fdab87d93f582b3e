package com.midaza.odmg.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;

/**
 * The ODMG map from strings to objects. It is no java.util.Map: its keys are strings, and its
 * views (keySet, values, entrySet) cannot change it.
 * <p>
 * A map is a persistent object of its own (see {@link PObject}) with one persistent field,
 * "entries", an Object[] of its keys and values in turn (key, value, key, value, ...). It loads
 * the field on first use.
 */
public class MapOfStringToObject extends PObject {

    private static final String FIELD_NAME = "entries";

    static {
        JDOImplHelper.registerClass(MapOfStringToObject.class, new String[] { FIELD_NAME },
                                    new Class[] { Object[].class },
                                    new byte[] { CHECK_READ | CHECK_WRITE | SERIALIZABLE },
                                    null, new MapOfStringToObject());
    }

    private HashMap map = new HashMap();

    /**
     * The pending entries, as the field holds them, or null; they are taken in on first use.
     */
    private Object[] temp;

    public MapOfStringToObject() {
    }

    protected PObject newEmptyInstance() {
        return new MapOfStringToObject();
    }

    /**
     * Takes in the pending entries.
     */
    private void init() {
        if (temp != null) {
            Object[] pending = temp;
            temp = null;
            for (int i = 0; i + 1 < pending.length; i += 2) {
                map.put(pending[i], pending[i + 1]);
            }
        }
    }

    private HashMap content() {
        jdoLoad(0);
        init();
        return map;
    }

    /**
     * The copy has the same entries and no state manager.
     */
    public Object clone() {
        HashMap entries = content();
        MapOfStringToObject copy = (MapOfStringToObject) super.clone();
        copy.map = new HashMap(entries);
        copy.temp = null;
        return copy;
    }

    // ----------------------------------------------------------------- the persistent field

    protected void provideField(int field) {
        if (field != 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        init();
        Object[] entries = new Object[map.size() * 2];
        int i = 0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            entries[i++] = e.getKey();
            entries[i++] = e.getValue();
        }
        jdoStateManager.providedObjectField(this, 0, entries);
    }

    /**
     * A null array gives an empty map. The entries are taken in on first use.
     */
    protected void replaceField(int field) {
        if (field != 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        Object[] value = (Object[]) jdoStateManager.replacingObjectField(this, 0);
        map.clear();
        temp = value;
    }

    protected void copyField(PObject other, int field) {
        if (field != 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        MapOfStringToObject o = (MapOfStringToObject) other;
        o.init();
        map.clear();
        temp = null;
        map.putAll(o.map);
    }

    // ----------------------------------------------------------------- map

    public int size() {
        return content().size();
    }

    /**
     * The object stored under the key, or null.
     */
    public Object get(String key) {
        return content().get(key);
    }

    /**
     * The keys (strings); the set cannot be changed, but follows the changes of the map.
     */
    public Set keySet() {
        return Collections.unmodifiableSet(content().keySet());
    }

    /**
     * The objects; the collection cannot be changed, but follows the changes of the map.
     */
    public Collection values() {
        return Collections.unmodifiableCollection(content().values());
    }

    /**
     * The entries (Map.Entry); the set and its entries cannot be changed, but follow the changes
     * of the map.
     */
    public Set entrySet() {
        return Collections.unmodifiableMap(content()).entrySet();
    }

    public String toString() {
        return content().toString();
    }
}
