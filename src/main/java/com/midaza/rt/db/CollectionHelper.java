package com.midaza.rt.db;

import com.midaza.rt.db.tracked.LazyInitializableCollection;
import com.midaza.rt.db.tracked.LazyInitializableMap;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.jdo.spi.PersistenceCapable;

/**
 * Writes and reads the collections and maps that are stored embedded in their owner. A backend
 * subclass stores the elements in its own format through the start/write/read/end methods: an
 * element count (-1 for null), then the elements one by one, a map as key and value for each
 * entry. This class turns collections and maps into that sequence and back; the collections it
 * reads are instances of the tracked classes, filled lazily and owned by the given state manager.
 * <p>
 * Not to be confused with Copy.CollectionHelper, which holds a collection in the active cache.
 */
public abstract class CollectionHelper {

    private final LocalPersistenceManager pm;

    protected CollectionHelper(LocalPersistenceManager pm) {
        this.pm = pm;
    }

    /**
     * Rejects a sorted collection that has a comparator: a comparator is not stored, so the
     * collection would come back in natural order.
     */
    public static void checkCollection(Collection c, LocalPersistenceManager pm) {
        if (c instanceof SortedSet && ((SortedSet) c).comparator() != null) {
            throw pm.bindingSupport().unsupported(
                "sorted collection (" + c.getClass().getName() + ") with a comparator");
        }
    }

    /**
     * Rejects a sorted map that has a comparator, as {@link #checkCollection} does.
     */
    public static void checkMap(Map m, LocalPersistenceManager pm) {
        if (m instanceof SortedMap && ((SortedMap) m).comparator() != null) {
            throw pm.bindingSupport().unsupported(
                "sorted map (" + m.getClass().getName() + ") with a comparator");
        }
    }

    public final LocalPersistenceManager getPersistenceManager() {
        return pm;
    }

    // ----------------------------------------------------------------- writing

    /**
     * Writes the elements of a collection.
     * @param coll a Collection, an Object[] or null; the pending elements of a lazily
     * initialized collection are written without initializing it
     * @param isOids true if the elements are object ids rather than the objects
     * @param itemTypeName the name of the declared item type, or null if unknown
     */
    public void assign(Object coll, boolean isOids, String itemTypeName) {
        if (coll == null) {
            startWriting(-1);
            endWriting();
            return;
        }
        Object[] items;
        if (coll instanceof LazyInitializableCollection
            && ((LazyInitializableCollection) coll).tempGet() != null) {
            items = (Object[]) ((LazyInitializableCollection) coll).tempGet();
        } else if (coll instanceof Object[]) {
            items = (Object[]) coll;
        } else {
            checkCollection((Collection) coll, pm);
            items = ((Collection) coll).toArray();
        }
        startWriting(items.length);
        for (int i = 0; i < items.length; i++) {
            writeElement(items[i], isOids, itemTypeName);
        }
        endWriting();
    }

    /**
     * Writes the entries of a map, or null.
     */
    public void assign(Map m) {
        if (m == null) {
            startWriting(-1);
            endWriting();
            return;
        }
        Object[] keys;
        Object[] values;
        if (m instanceof LazyInitializableMap && ((LazyInitializableMap) m).tempKeysGet() != null) {
            keys = (Object[]) ((LazyInitializableMap) m).tempKeysGet();
            values = (Object[]) ((LazyInitializableMap) m).tempValuesGet();
        } else {
            checkMap(m, pm);
            keys = new Object[m.size()];
            values = new Object[keys.length];
            int i = 0;
            for (Iterator it = m.entrySet().iterator(); it.hasNext(); i++) {
                Map.Entry e = (Map.Entry) it.next();
                keys[i] = e.getKey();
                values[i] = e.getValue();
            }
        }
        startWriting(keys.length);
        for (int i = 0; i < keys.length; i++) {
            writeElement(keys[i], false, null);
            writeElement(values[i], false, null);
        }
        endWriting();
    }

    /**
     * Starts writing a collection or map.
     * @param size the number of elements or entries, -1 for null
     */
    protected abstract void startWriting(int size);

    /**
     * Writes one element, key or value.
     * @see #assign(Object, boolean, String)
     */
    protected abstract void writeElement(Object element, boolean isOid, String itemTypeName);

    /**
     * Ends writing a collection or map. Does nothing by default.
     */
    protected void endWriting() {
    }

    // ----------------------------------------------------------------- reading

    /**
     * Same as createCollection(sm, 17, cmd), for a collection field.
     */
    public Collection createCollection(LocalStateManager sm, ClassMetaData cmd) {
        return createCollection(sm, TypeMetaData.ID_COLLECTION, cmd);
    }

    /**
     * Reads a collection.
     * @param sm the state manager of the owner, which the collection gets
     * @param typeId the type id of the field; all collection fields are read alike
     * @param cmd the class to instantiate, a collection class with a public no-argument
     * constructor (usually a tracked class)
     * @return the collection, or null if null was written
     */
    public Collection createCollection(LocalStateManager sm, int typeId, ClassMetaData cmd) {
        int size = startReading();
        if (size < 0) {
            endReading();
            return null;
        }
        Object[] items = new Object[size];
        for (int i = 0; i < size; i++) {
            items[i] = readElement(sm);
        }
        endReading();
        Collection result = (Collection) cmd.newInstance();
        if (result instanceof LazyInitializableCollection) {
            ((LazyInitializableCollection) result).tempSet(items);
        } else {
            result.addAll(Arrays.asList(items));
        }
        if (result instanceof PersistenceCapable) {
            ((PersistenceCapable) result).jdoReplaceStateManager(sm);
        }
        return result;
    }

    /**
     * Reads a map.
     * @param sm the state manager of the owner, which the map gets
     * @param cmd the class to instantiate, a map class with a public no-argument constructor
     * (usually a tracked class)
     * @return the map, or null if null was written
     */
    public Map createMap(LocalStateManager sm, ClassMetaData cmd) {
        int size = startReading();
        if (size < 0) {
            endReading();
            return null;
        }
        Object[] keys = new Object[size];
        Object[] values = new Object[size];
        for (int i = 0; i < size; i++) {
            keys[i] = readElement(sm);
            values[i] = readElement(sm);
        }
        endReading();
        Map result = (Map) cmd.newInstance();
        if (result instanceof LazyInitializableMap) {
            ((LazyInitializableMap) result).tempSet(keys, values);
        } else {
            for (int i = 0; i < size; i++) {
                result.put(keys[i], values[i]);
            }
        }
        if (result instanceof PersistenceCapable) {
            ((PersistenceCapable) result).jdoReplaceStateManager(sm);
        }
        return result;
    }

    /**
     * Starts reading a collection or map.
     * @return the number of elements or entries, -1 for null
     */
    protected abstract int startReading();

    /**
     * Reads one element, key or value.
     * @param owner the state manager of the owner, for embedded elements
     */
    protected abstract Object readElement(LocalStateManager owner);

    /**
     * Ends reading a collection or map. Does nothing by default.
     */
    protected void endReading() {
    }
}
