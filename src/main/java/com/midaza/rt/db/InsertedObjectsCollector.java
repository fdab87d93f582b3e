package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * Walks the objects that an object references. Each first class object found in a reference
 * field, or as an element of a collection, map or array field, is handed to visitFCO. Objects
 * stored embedded, second class objects (PersistentObject) and serialized fields are not visited.
 * When the collector is recursive, the objects for which visitFCO returns true are walked in
 * turn.
 */
public abstract class InsertedObjectsCollector extends DelegatingStateManager {

    private final LocalPersistenceManager pm;
    private final boolean recursive;
    /** The class of the object being walked. */
    private ClassMetaData current;
    /** The first class objects found in the object being walked. */
    private final ArrayList found = new ArrayList();

    /**
     * @param pm        the persistence manager whose objects are walked
     * @param recursive whether objects accepted by visitFCO are walked as well
     */
    protected InsertedObjectsCollector(LocalPersistenceManager pm, boolean recursive) {
        this.pm = pm;
        this.recursive = recursive;
    }

    /**
     * Called for each first class object found; returns whether it was newly taken in, and so
     * is to be walked when the collector is recursive.
     */
    protected abstract boolean visitFCO(PersistenceCapable pc);

    /**
     * Walks the object of the given state manager.
     */
    public synchronized void collect(LocalStateManager sm) {
        ClassManager cm = pm.getClassManager();
        ArrayList queue = new ArrayList();
        IdentityHashMap seen = new IdentityHashMap();
        queue.add(sm);
        seen.put(sm.getPersistenceCapable(), sm);
        for (int i = 0; i < queue.size(); i++) {
            LocalStateManager next = (LocalStateManager) queue.get(i);
            PersistenceCapable pc = next.getPersistenceCapable();
            Object[] objects;
            current = cm.getClassMetaData(next, pc);
            try {
                provideFields(pc, next, cm.getSlotNums(current));
                objects = found.toArray();
            }
            finally {
                found.clear();
                current = null;
                setDelegee(null);
            }
            for (int j = 0; j < objects.length; j++) {
                PersistenceCapable fco = (PersistenceCapable) objects[j];
                if (visitFCO(fco) && recursive && !seen.containsKey(fco)) {
                    LocalStateManager fcoSm = pm.getStateManager(fco);
                    seen.put(fco, fco);
                    if (fcoSm != null)
                        queue.add(fcoSm);
                }
            }
        }
    }

    private void addFCO(Object value) {
        if (value instanceof PersistenceCapable && !(value instanceof PersistentObject))
            found.add(value);
    }

    private void addAll(Iterator it) {
        while (it.hasNext())
            addFCO(it.next());
    }

    /**
     * Whether map keys or values of the type are stored embedded.
     */
    private static boolean embedded(TypeMetaData type) {
        return type != null && type.getEmbedded() && !type.isBuiltIn();
    }

    public void providedObjectField(PersistenceCapable pc, int slot, Object value) {
        if (value == null)
            return;
        FieldMetaData fmd = current.getFieldMetaData(slot);
        if (fmd.getSerialized())
            return;
        if (value instanceof PersistenceCapable && !(value instanceof PersistentObject)) {
            if (!current.slotIsStoredEmbedded(slot))
                found.add(value);
        }
        else if (value instanceof Collection) {
            if (!current.slotIsItemsUserEmbedded(slot))
                addAll(((Collection) value).iterator());
        }
        else if (value instanceof Map) {
            ClassManager cm = pm.getClassManager();
            Map map = (Map) value;
            if (!embedded(cm.getKeyTypeForField(fmd)))
                addAll(map.keySet().iterator());
            if (!embedded(cm.getValueTypeForField(fmd)))
                addAll(map.values().iterator());
        }
        else if (value instanceof Object[]) {
            if (!current.slotIsItemsUserEmbedded(slot)) {
                Object[] array = (Object[]) value;
                for (int i = 0; i < array.length; i++)
                    addFCO(array[i]);
            }
        }
    }

    // Values of other types hold no references.

    public void providedBooleanField(PersistenceCapable pc, int slot, boolean value) { }
    public void providedCharField(PersistenceCapable pc, int slot, char value) { }
    public void providedByteField(PersistenceCapable pc, int slot, byte value) { }
    public void providedShortField(PersistenceCapable pc, int slot, short value) { }
    public void providedIntField(PersistenceCapable pc, int slot, int value) { }
    public void providedLongField(PersistenceCapable pc, int slot, long value) { }
    public void providedFloatField(PersistenceCapable pc, int slot, float value) { }
    public void providedDoubleField(PersistenceCapable pc, int slot, double value) { }
    public void providedStringField(PersistenceCapable pc, int slot, String value) { }
}
