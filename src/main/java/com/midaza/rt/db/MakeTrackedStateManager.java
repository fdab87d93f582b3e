/*
 * Swaps the date, collection, map and embedded field values of a persistent object for tracked
 * counterparts bound to the parent state manager. makeTracked first asks the object to provide the
 * listed slots, so each object value arrives in providedObjectField, which builds a replacement
 * and records it in trackedObjects at its slot index. It then gathers the slots that got a
 * replacement and asks the object to replace only those, which reads them back through
 * replacingObjectField. Embedded objects and embedded collection or map elements are handled
 * recursively by further instances of this class, while primitive and string fields are ignored.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.tracked.TrackedCollection;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.db.tracked.TrackedJavaCollection;
import com.midaza.rt.db.tracked.TrackedJavaMap;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * MakeTrackedStateManager
 * Replaces date, collection and map field values of a persistent object with tracked versions.
 */
public class MakeTrackedStateManager extends DelegatingStateManager {

    /**
     * Replacement values indexed by slot number, filled during provideFields and read during
     * replaceFields; a null entry means the slot is left unchanged.
     */
    private Object[] trackedObjects;
    /**
     * Number of replacements recorded; it sizes the slot list passed to replaceFields, then is
     * reused as that list's write index.
     */
    private int trackedCounter;
    /**
     * Loaded lazily through loadClass on first use and cached; shared by all instances.
     */
    static Class dateClass;
    static Class collectionClass;
    private ClassManager cm;
    private LocalPersistenceManager pm;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so the lazy lookups can sit inside expressions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException nc) {
            throw new NoClassDefFoundError(nc.getMessage());
        }
    }

    // real is the object and delegatee is the parent state manager.
    public final void makeTracked(PersistenceCapable real, ExtendedStateManager delegatee, int[] slots) {
        // pm and cm are kept in fields because makeTrackedObjectField and makeTrackedEmbeddedItems
        // use them later in the same call.
        pm = delegatee.getLocalPersistenceManager();
        cm = pm.getClassManager();

        ClassMetaData classMetaData = cm.getClassMetaData((LocalStateManager)delegatee, real);
        // Classes whose metadata says no tracking is needed are left untouched.
        if (!classMetaData.makeTrackedRequired()) {
            return;
        }

        // Indexed by slot number, so every slot number in slots must be below slots.length.
        trackedObjects = new Object[ slots.length ];
        trackedCounter = 0;
        provideFields(real, delegatee, slots);
        // Example: with slots {0,1,2,3} where fields 1 and 3 received replacements, trackedCounter
        // is 2 and the loop below yields actual_slots {1,3}, so only those two fields are
        // rewritten.
        int[] actual_slots = new int[trackedCounter];
        trackedCounter = 0;
        for (int i = 0; i < trackedObjects.length; ++i) {
            if (trackedObjects[i] != null) {
                actual_slots[trackedCounter++] = i;
            }
        }
        replaceFields(real, delegatee, actual_slots );
        // Dropped so the replacements are not held after the call; replacingObjectField must not
        // be called again before the next makeTracked.
        trackedObjects = null;
    }

    /**
     * Tracks each element of an embedded collection, or the keys or values of a map, as a
     * persistent object of its own: its fields are made tracked, then it is bound to the parent
     * state manager and its flags are refreshed. One helper instance serves all elements because
     * makeTracked resets its per-call fields.
     */
    private void makeTrackedEmbeddedItems(final ClassMetaData componentType,
                                          final Iterator iter) {
        final MakeTrackedStateManager sm = new MakeTrackedStateManager();
        ExtendedStateManager delegate = getDelegee();
        while(iter.hasNext()) {
            final PersistenceCapable element = (PersistenceCapable)iter.next();
            if (element == null)	{
                // A null element raises a runtime exception, and later elements are not processed.
                throw bindingSupport().runtime( "attempt to write embedded element that is null" );
            }
            final int[] slotNums = cm.getSlotNums(componentType);
            sm.makeTracked(element, delegate, slotNums);
            element.jdoReplaceStateManager(delegate );
            element.jdoReplaceFlags();
        }
    }

    private Object makeTrackedObjectField(final PersistenceCapable real,
                                          final int slot,
                                          final Object value) {
        // Null values get no replacement, which keeps the slot out of actual_slots.
        if (value == null) {
            return null;
        }
        // The class manager is persistence manager specific.

        final ClassMetaData classMetaData = cm.getClassMetaData(real);
        final FieldMetaData fmd = classMetaData.getFieldMetaData(slot);
        // Serialized fields are stored as a whole, so they are never swapped.
        if (fmd.getSerialized()) {
            return null;
        }
        else {
            String valueClassName = value.getClass().getName();
            // Matched on the exact class name, so subclasses of java.util.Date do not take this
            // branch; the replacement copies the time in milliseconds.
            if (valueClassName.equals((dateClass != null ? dateClass : (dateClass = loadClass("java.util.Date"))).getName())) {
                final TrackedDate jsbd = new TrackedDate(((Date) value).getTime());
                jsbd.jdoReplaceStateManager(getDelegee());
                trackedObjects[ slot ] = jsbd;
                ++trackedCounter;
            }
            else if(value instanceof Collection) {
                // Concrete types are matched by exact class name, and the tracked instance is
                // created from the metadata registered under the matching tracked name.
                TrackedJavaCollection tsc = null;
                /* Temp form in seems to be array */
                if (valueClassName.equals("java.util.ArrayList")) {
                    tsc = (TrackedJavaCollection)cm.getClassMetaData( GlobalMetaData.TRACKED_ARRAY_LIST_NAME ).newInstance();
                } else if (valueClassName.equals("java.util.HashSet")) {
                    tsc = (TrackedJavaCollection)cm.getClassMetaData( GlobalMetaData.TRACKED_HASH_SET_NAME ).newInstance();
                } else if (valueClassName.equals("java.util.TreeSet")) {
                    // The TreeSet contents are passed to CollectionHelper.checkCollection with the
                    // persistence manager before the tracked copy is built; if that throws, no
                    // replacement is recorded.
                    CollectionHelper.checkCollection( (Collection)value, pm );
                    tsc = (TrackedJavaCollection)cm.getClassMetaData( GlobalMetaData.TRACKED_TREE_SET_NAME ).newInstance();
                } else if (valueClassName.equals("java.util.LinkedList")) {
                    tsc = (TrackedJavaCollection)cm.getClassMetaData( GlobalMetaData.TRACKED_LINKED_LIST_NAME ).newInstance();
                } else if (valueClassName.equals("java.util.Vector")) {
                    tsc = (TrackedJavaCollection)cm.getClassMetaData( GlobalMetaData.TRACKED_VECTOR_NAME ).newInstance();
                } else if (value instanceof LargeCollection) {
                    // A LargeCollection whose class name matched none of the names above gets the
                    // implementation registered for java.util.Collection.
                    tsc = (TrackedJavaCollection)cm.getClassMetaData( (collectionClass != null ? collectionClass :
                                                                       (collectionClass = loadClass("java.util.Collection"))).getName() ).getImplementator().newInstance();
                } else if (value instanceof TrackedCollection) {
                    // A value that is already a TrackedCollection is reused as it is, but only for
                    // stored-embedded fields; otherwise it gets no replacement.
                    if (fmd.getStoredEmbedded()) {
                        ((TrackedCollection)value).jdoReplaceStateManager(getDelegee());
                        trackedObjects[ slot ] = (Object)value;
                        ++trackedCounter;

                        if( classMetaData.slotIsItemsUserEmbedded(slot) ) {
                            // the items are user objects
                            makeTrackedEmbeddedItems((ClassMetaData)fmd.getTypeMetaData(),
                                                     ((Collection)value).iterator());
                        }
                    }
                }
                if (tsc != null) {
                    // Copies the original elements into the tracked collection before binding it
                    // to the parent state manager.
                    tsc.tempSet(((Collection)value).toArray());
                    tsc.jdoReplaceStateManager(getDelegee());
                    trackedObjects[ slot ] = tsc;
                    ++trackedCounter;

                    if (classMetaData.slotIsItemsUserEmbedded(slot)) {
                        // the items are user objects
                        makeTrackedEmbeddedItems((ClassMetaData)fmd.getTypeMetaData(),
                                                 ((Collection)value).iterator());
                    }
                }
            }
            else if(value instanceof Map) {
                TrackedJavaMap tsm = null;

                if (valueClassName.equals("java.util.HashMap")) {
                    tsm = (TrackedJavaMap)cm.getClassMetaData( GlobalMetaData.TRACKED_HASH_MAP_NAME ).newInstance();
                } else if (valueClassName.equals("java.util.TreeMap")) {
                    CollectionHelper.checkMap( (Map)value, pm );
                    tsm = (TrackedJavaMap)cm.getClassMetaData( GlobalMetaData.TRACKED_TREE_MAP_NAME ).newInstance();
                } else if (valueClassName.equals("java.util.Hashtable")) {
                    tsm = (TrackedJavaMap)cm.getClassMetaData( GlobalMetaData.TRACKED_HASHTABLE_NAME ).newInstance();
                }
                if (tsm != null) {
                    // putAll copies every entry; map types other than the three names above get no
                    // replacement.
                    tsm.putAll((Map)value);
                    tsm.jdoReplaceStateManager(getDelegee());
                    trackedObjects[ slot ] = tsm;
                    ++trackedCounter;
                    // Keys and values are handled separately, and each side is tracked element by
                    // element only when its type is embedded and not built in.
                    final TypeMetaData kType = cm.getKeyTypeForField(fmd);
                    if (kType.getEmbedded() && !kType.isBuiltIn()) {
                        makeTrackedEmbeddedItems((ClassMetaData)kType, ((Map)value).keySet().iterator() );
                    }
                    final TypeMetaData iType = cm.getValueTypeForField(fmd);
                    if (iType.getEmbedded() && !iType.isBuiltIn()) {
                        makeTrackedEmbeddedItems((ClassMetaData)iType, ((Map)value).values().iterator() );
                    }

                }
            }
            else if (fmd.getStoredEmbedded()) {
                // only if we are not built in
                if (fmd.getTypeMetaData() instanceof ClassMetaData) {
                    // An embedded single object is not replaced: a nested instance makes its own
                    // fields tracked in place, and the object is then rebound to the parent state
                    // manager. Nothing is stored in trackedObjects for this slot.
                    final ClassMetaData emd = cm.getClassMetaDataForField(fmd);
                    final int[] slotNums = cm.getSlotNums(emd);
                    final MakeTrackedStateManager mtsm = new MakeTrackedStateManager();
                    final PersistenceCapable pc = (PersistenceCapable)value;
                    mtsm.makeTracked(pc, getDelegee(), slotNums);
                    pc.jdoReplaceFlags();
                    pc.jdoReplaceStateManager(getDelegee());
                    return value;
                }
            }
            else if (fmd.getTypeMetaData().getId() == 12 || fmd.getTypeMetaData().getId() == 26 ) {
                // blob or storage field
                bindingSupport().getBlobImp(value).assign((LocalStateManager)getDelegee(),false);
            }
        }
        // providedObjectField ignores this return value; replacements reach the object only
        // through trackedObjects.
        return null;
    }

    public void providedObjectField(PersistenceCapable real, int slot, Object value) {
        makeTrackedObjectField(real,slot,value);
    }

    /**
     * Hands back the replacement recorded for the slot; during replaceFields the object calls this
     * only for slots in actual_slots.
     */
    public Object replacingObjectField(PersistenceCapable real,  int slot) {
        return trackedObjects[slot];
    }

    /**
     * Non-object fields are never tracked, so their provided values are dropped.
     */
    public void providedBooleanField(PersistenceCapable real, int slot, boolean value) { }
    public void providedCharField(PersistenceCapable real,    int slot, char value) { }
    public void providedByteField(PersistenceCapable real,    int slot, byte value) { }
    public void providedIntField(PersistenceCapable real,     int slot, int value) { }
    public void providedLongField(PersistenceCapable real,    int slot, long value) { }
    public void providedFloatField(PersistenceCapable real,   int slot, float value) { }
    public void providedDoubleField(PersistenceCapable real,  int slot, double value) { }
    public void providedShortField(PersistenceCapable real,   int slot, short value) { }
    public void providedStringField(PersistenceCapable real,  int slot, String value) { }
}
