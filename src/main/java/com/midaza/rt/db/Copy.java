/*
 * Captures the field values of a persistent object into a detached in-memory snapshot and later
 * pours them back into another instance. The constructors call provideFields with the class's slot
 * numbers to fill the snapshot, and copyInto calls replaceFields with the same slot numbers to
 * restore it. The write methods turn live values into stored form: dates and blobs are duplicated,
 * non-embedded persistent objects become JDO object ids, and embedded ones become SCOCopy
 * snapshots. Collections, maps and object arrays are flattened into CollectionHelper or MapHelper.
 * The read methods reverse this, resolving references through the local persistence manager and
 * attaching rebuilt tracked objects to the delegee.
 */
package com.midaza.rt.db;

import com.midaza.product.Product;
import com.midaza.rt.db.tracked.TrackedCollection;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.db.tracked.TrackedJavaCollection;
import com.midaza.rt.db.tracked.TrackedJavaMap;
import com.midaza.rt.metadata.ArrayMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * A local snapshot of data from the database.  The actual data
 * (other than referenced PersistenceCapables and Collections) is Cloned from the
 * RDB version.
 */
public class Copy extends AbstractSnapshot {
    /**
     * Reference to the actual file/row in the database which this
     * Copy represents.  Only null if this Copy encapsulates a SCOCollection.
     * @see #getRef()
     */
    private Referencable ref;

    /**
     * Blob implementations obtained from writeBlob and writeBlobArray, kept so that dispose can
     * release every blob duplicated into this snapshot.
     */
    private Collection blobs;

    /**
     * Constructs a local file to hold the contents of a RDB row.
     * The actual data (other than referenced PersistenceCapables and Collections) is Cloned from the
     * RDB version.
     * 
     * @param lsm The StateManager to get data from into this file.
     */
    public Copy(LocalStateManager lsm) {
        // Delegates field capture to the protected constructor, using the state manager's own
        // PersistenceCapable and the class metadata looked up for it.
        this(lsm, lsm.getPersistenceCapable(), lsm.getLocalPersistenceManager().getClassMetaData(
            lsm));
        // Must come after this(...), because the protected constructor ends by setting ref to
        // null; assigning it here makes the public constructor the only path that yields a
        // row-backed Copy.
        ref = new LookupReference(lsm.getRef());
    }

    /**
     * Constructs a collection which represents an element in a
     * collection of Copies.  These collection Copies have no
     * reference to a corresponding RDB file.
     * <p>
     * Careful: This constructor
     * initializes field values, which references the user-implemented
     * PersistenceCapable instance...which will ripple the construction
     * process to any PC fields it may contain... which may in turn ripple
     * construction to yet more collections, etc.
     */
    protected Copy(LocalStateManager lsm, PersistenceCapable pc, ClassMetaData cmd) {
        // Sizes the snapshot storage to one entry per field of the class.
        super(cmd.getNumberOfFields());
        // myClassMetaData and blobs are set before provideFields, because the write methods in
        // this class read myClassMetaData for slot rules and append duplicated blobs to the blobs
        // list.
        myClassMetaData = cmd;
        blobs = new ArrayList();
        provideFields(pc, lsm, lsm.getLocalPersistenceManager().getClassManager().getSlotNums(
            myClassMetaData));
        ref = null;
    }

    public int _pt_getHVal() {
        return ref._pt_getHVal();
    }

    public int _pt_getLVal() {
        return ref._pt_getLVal();
    }

    /**
     * Puts the contents of this copy of a PersistenceCapable object
     * into the PersistenceCapable of the given state manager.
     * 
     * @param lsm IN Placeholder locally created PersistenceCapable in which to store contents.
     */
    public synchronized void copyInto(LocalStateManager lsm) {
        replaceFields(lsm.getPersistenceCapable(), lsm, lsm.getLocalPersistenceManager()
            .getClassManager().getSlotNums(myClassMetaData));
    }

    /**
     * Builds the empty array used when a null basic-type array field is not kept as null; a null
     * from ArrayMetaData means the slot type has no array form and is raised as a runtime
     * exception with the type number in the message.
     */
    private Object createEmptyArray(int slotType) {
        LocalPersistenceManager lpm = getLocalPersistenceManager();
        Object result = ArrayMetaData.createArrayOfBasicType(slotType);
        if (result == null) {
            throw lpm.bindingSupport().runtime(
                new StringBuffer("ActiveCache: Unrecognized array slot type: ").append(slotType)
                    .toString());
        }
        return result;
    }

    /**
     * Embedded persistent items are captured as SCOCopy snapshots sharing this Copy's local state
     * manager, which is why restoreSCOSnapshot can cast them back to SCOCopy.
     */
    protected SCORestorable createSCOSnapshot(PersistenceCapable obj, ClassMetaData cmd) {
        return new SCOCopy(getLocalStateManager(), obj, cmd);
    }

    /**
     * Releases each blob registered by writeBlob or writeBlobArray; the list is not cleared, so a
     * second call disposes the same blobs again.
     */
    public void dispose() {
        for (Iterator it = blobs.iterator(); it.hasNext();) {
            LocalBlob lb = (LocalBlob) it.next();
            lb.dispose();
        }
    }

    /**
     * @return Reference to the Database row behind this Copy,
     * or <i>null</i> if this Copy represents a collection.
     * @see Referencable
     */
    public final Referencable getRef() {
        return ref;
    }

    /**
     * Rebuilds user collection and map classes through their no-arg constructors; instantiation
     * and access failures are rethrown as the binding's runtime exception, keeping the cause.
     */
    private Object newInstanceForClass(Class cls) {
        try {
            return cls.newInstance();
        } catch (InstantiationException e) {
            throw getLocalPersistenceManager().bindingSupport().runtime(
                new StringBuffer("ActiveCache failure: ").append(e.getMessage()).toString(), e);
        } catch (IllegalAccessException iae) {
            throw getLocalPersistenceManager().bindingSupport().runtime(
                new StringBuffer("ActiveCache failure: ").append(iae.getMessage()).toString(), iae);
        }
    }

    /**
     * Non-embedded persistent references are stored as their JDO object id rather than as the
     * object, so the snapshot does not hold the live instance.
     */
    protected final Object object2ref(PersistenceCapable localObject) {
        return JDOHelper.getObjectId(localObject);
    }

    /**
     * A stored null becomes null or an empty array depending on the product's nullArraysAsNull
     * setting; a stored array is cloned so the restored field never shares the snapshot's array.
     */
    protected final Object readBasicTypeArray(Object fvalue, int slot) {
        if (fvalue == null) {
            if (Product.get().nullArraysAsNull()) {
                return null;
            } else {
                return createEmptyArray(slot);
            }
        } else {
            return cloneArray(fvalue, slot);
        }
    }

    protected Object readBlob(Object o) {
        Object b = duplicateBlob(o, true);
        return b;
    }

    protected Object readBlobArray(Object o) {
        Object b = duplicateBlobArray((Object[]) o, true);
        return b;
    }

    /**
     * Dates are cloned and blobs duplicated; any other value, such as a String or a BigDecimal, is
     * handed back as the same instance.
     */
    private Object readBuiltInType(Object tmp) {
        if (tmp instanceof Date) {
            tmp = readDate(tmp, true);
        } else if (getLocalPersistenceManager().bindingSupport().isBlob(tmp)) {
            tmp = readBlob(tmp);
        }
        return tmp;
    }

    /**
     * Chooses among four paths: non-embedded slots go to readObject; an embedded null becomes a
     * fresh instance of the field's declared type; a helper with a wrapper is rebuilt by
     * TrackedCollection; otherwise the element array is rebuilt item by item.
     */
    protected Object readCollection(int slot, Object file) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
        getLocalPersistenceManager().getClassManager();

        // Normal Collection of references.
        if (!myClassMetaData.slotIsStoredEmbedded(slot)) {
            return readObject(slot, file);
        }

        // Embedded scheme
        if (file == null) {
            // Null. The Collection is unloaded.
            return ((ClassMetaData) fmd.getTypeMetaData()).newInstance();
        }
        // Embedded slots hold the CollectionHelper produced by writeCollection, so this cast
        // depends on the two methods agreeing on slot embedding.
        CollectionHelper helperFile = (CollectionHelper) file;

        LocalPersistenceManager lpm = getLocalPersistenceManager();

        // writeCollection sets either wrapper or references, so wrapper is tested first and
        // references is only read when wrapper is null.
        if (helperFile.wrapper != null) {
            // 'file' is a TrackedCollection
            PersistentObject tcl = TrackedCollection.unwrapCollection(helperFile.userclass,
                helperFile.wrapper, lpm);
            // Attaching the delegee as state manager lets later changes to the restored collection
            // be tracked against the owning object.
            tcl.jdoReplaceStateManager(getDelegee());
            return tcl;
        }

        // collection of items is user embedded. The contents
        // are copy-files (or Strings, BigDecimals, etc.)
        // Create an array of objects from the array of files.
        Object[] objects = new Object[helperFile.references.length];
        // Each entry is decoded by its stored kind: a Referencable is looked up as a persistent
        // object, an SCORestorable is restored from its snapshot, and anything else is treated as
        // a built-in value.
        for (int i = 0; i < helperFile.references.length; i++) {
            if (helperFile.references[i] instanceof Referencable) { // collection of references
                objects[i] = (helperFile.references[i] == null ? null : lpm
                    .getObject((Referencable) helperFile.references[i]));
            } else if (helperFile.references[i] instanceof SCORestorable) { // collection of SCO's
                objects[i] = restoreSCOSnapshot((SCORestorable) helperFile.references[i]);
            } else {
                objects[i] = readBuiltInType(helperFile.references[i]);
            }
        }

        // Now stuff the array into the user Collection object.
        Object userCollection = newInstanceForClass(helperFile.userclass);
        // A TrackedJavaCollection takes the whole array at once through tempSet; any other class
        // is cast to TrackedCollection and filled by add, so a user class that is neither raises
        // ClassCastException.
        if (userCollection instanceof TrackedJavaCollection) {
            TrackedJavaCollection tjcl = (TrackedJavaCollection) userCollection;
            tjcl.tempSet(objects);
            tjcl.jdoReplaceStateManager(getDelegee());
            return tjcl;
        } else {
            TrackedCollection tcl = (TrackedCollection) userCollection;
            for (int j = 0; j < objects.length; j++) {
                tcl.add(objects[j]);
            }
            tcl.jdoReplaceStateManager(getDelegee());
            return tcl;
        }
    }

    /**
     * The boolean argument is not consulted; a TrackedDate clone is attached to the delegee so
     * later changes to it are tracked, while a plain Date clone is returned unattached.
     */
    protected Object readDate(Object d, boolean b) {
        if (d == null) {
            return null;
        }
        Date dval = makeCloneOfDate((Date) d);
        if (dval instanceof TrackedDate) {
            TrackedDate temp = (TrackedDate) dval;
            temp.jdoReplaceStateManager(getDelegee());
        }
        return dval;
    }

    /**
     * Clones the array and then each element through readDate, so neither the array nor its dates
     * are shared with the snapshot; a null array follows the nullArraysAsNull setting.
     */
    protected Object readDates(Object d, boolean b) {
        if (d == null) {
            if (Product.get().nullArraysAsNull()) {
                return null;
            } else {
                return createEmptyArray(267);
            }
        }
        Date[] dates = (Date[]) ((Date[]) d).clone();
        for (int i = 0; i < dates.length; i++) {
            dates[i] = (Date) readDate(dates[i], true);
        }
        return dates;
    }

    /**
     * A null map comes back as a new empty instance of the field's type when the slot is embedded,
     * and as null otherwise.
     */
    protected Object readMap(int slot, Object file) {
        if (file == null) {
            if (myClassMetaData.slotIsStoredEmbedded(slot)) {
                return ((ClassMetaData) myClassMetaData.getFieldMetaData(slot).getTypeMetaData())
                    .newInstance();
            } else {
                return null;
            }
        }
        LocalPersistenceManager lpm = getLocalPersistenceManager();
        MapHelper helperFile = (MapHelper) file;
        // The stored user class must be a TrackedJavaMap, since the rebuilt keys and values are
        // installed through tempSet.
        TrackedJavaMap userMap = (TrackedJavaMap) newInstanceForClass(helperFile.userclass);
        // Create an array of objects from the array of files.
        Object[] keys = new Object[helperFile.keyRefs.length];
        // Both arrays are sized from keyRefs, relying on writeMap filling keyRefs and valueRefs to
        // the same length; for a two-entry map, index 0 pairs key 0 with value 0 and index 1 pairs
        // key 1 with value 1.
        Object[] values = new Object[helperFile.keyRefs.length];
        // Keys and values are decoded independently, so a map may hold object references as keys
        // and built-in values as values or any other mix.
        for (int i = 0; i < helperFile.keyRefs.length; i++) {
            if (helperFile.keyRefs[i] instanceof Referencable) {
                keys[i] = helperFile.keyRefs[i] == null ? null : lpm
                    .getObject((Referencable) helperFile.keyRefs[i]);
            } else if (helperFile.keyRefs[i] instanceof SCORestorable) { // collection of SCO's
                keys[i] = restoreSCOSnapshot((SCORestorable) helperFile.keyRefs[i]);
            } else {
                keys[i] = readBuiltInType(helperFile.keyRefs[i]);
            }

            if (helperFile.valueRefs[i] instanceof Referencable) {
                values[i] = helperFile.valueRefs[i] == null ? null : lpm
                    .getObject((Referencable) helperFile.valueRefs[i]);
            } else if (helperFile.valueRefs[i] instanceof SCORestorable) { // collection of SCO's
                values[i] = restoreSCOSnapshot((SCORestorable) helperFile.valueRefs[i]);
            } else {
                values[i] = readBuiltInType(helperFile.valueRefs[i]);
            }
        }
        userMap.tempSet(keys, values);
        userMap.jdoReplaceStateManager(getDelegee());
        return userMap;
    }

    /**
     * A null array is kept as null or replaced by a zero-length array of the field's item class,
     * depending on the nullArraysAsNull setting.
     */
    protected Object readObjectArray(Object farray, int slot) {
        if (farray == null) {
            if (Product.get().nullArraysAsNull()) {
                return null;
            } else {
                ArrayMetaData amd = (ArrayMetaData) myClassMetaData.getFieldMetaData(slot)
                    .getTypeMetaData();
                ClassMetaData itemType = (ClassMetaData) amd.getItemType();
                return getLocalPersistenceManager().newArray(itemType, 0);
            }
        } else {
            CollectionHelper helperFile = (CollectionHelper) farray;
            // userclass holds the component type recorded by writeObjectArray, so the rebuilt
            // array has the field's element type rather than Object.
            Object[] objects = (Object[]) Array.newInstance(helperFile.userclass,
                helperFile.references.length);

            // Dereference each referenced PersistenceCapable
            // FieldFile (if farrray is an array of PersistenceCapables)
            LocalPersistenceManager lpm = getLocalPersistenceManager();
            // Null entries fall through to readBuiltInType, which returns them unchanged.
            for (int i = 0; i < objects.length; i++) {
                if (helperFile.references[i] != null
                    && helperFile.references[i] instanceof Referencable) {
                    objects[i] = helperFile.references[i] == null ? null : lpm
                        .getObject((Referencable) helperFile.references[i]);
                } else if (helperFile.references[i] != null
                    && helperFile.references[i] instanceof SCORestorable) { // collection of SCO's
                    objects[i] = restoreSCOSnapshot((SCORestorable) helperFile.references[i]);
                } else {
                    objects[i] = readBuiltInType(helperFile.references[i]);
                }
            }
            return objects;
        }
    }

    /**
     * The delegee is set before restoreContent so the restored object is bound to the current
     * owner instead of the one present when the snapshot was taken.
     */
    protected Object restoreSCOSnapshot(SCORestorable sco) {
        SCOCopy scoCopy = (SCOCopy) sco;
        scoCopy.setDelegee(getDelegee());
        return scoCopy.restoreContent();
    }

    /**
     * Duplicates the blob and registers its implementation in blobs so dispose can release it; a
     * null duplicate is returned without registering anything.
     */
    protected Object writeBlob(Object o) {
        Object b = duplicateBlob(o, false);
        if (b != null) {
            LocalBlob lb = getLocalPersistenceManager().bindingSupport().getBlobImp(b);
            blobs.add(lb);
        }
        return b;
    }

    /**
     * Registers one blob implementation for each element of the duplicated array, all added to the
     * blobs list for dispose.
     */
    protected Object writeBlobArray(Object[] o) {
        Object b = duplicateBlobArray((Object[]) o, false);
        if (b != null) {
            for (int i = 0; i < o.length; i++) {
                LocalBlob lb = getLocalPersistenceManager().bindingSupport().getBlobImp(
                    ((Object[]) b)[i]);
                blobs.add(lb);
            }
        }
        return b;
    }

    /**
     * Mirrors readBuiltInType on the capture side: dates are cloned, blobs duplicated and
     * registered, and other values stored as the same instance.
     */
    private Object writeBuiltInType(Object tmp) {
        if (tmp instanceof Date) {
            tmp = writeDate((Date) tmp, true);
        } else if (getLocalPersistenceManager().bindingSupport().isBlob(tmp)) {
            tmp = writeBlob(tmp);
        }
        return tmp;
    }

    /**
     * Non-embedded slots are stored by writeObject; embedded slots produce a CollectionHelper
     * holding either an element array or, for a tracked collection whose items are not
     * user-embedded, the collection's own wrapped state.
     */
    protected Object writeCollection(Object coll, int slot) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);

        // Case: Normal (non-embedded) Collection of Persisitent Objects
        if (!myClassMetaData.slotIsStoredEmbedded(slot)) {
            return writeObject(coll, slot);
        }

        TypeMetaData itemType = getLocalPersistenceManager().getClassManager()
            .getItemTypeForField(fmd);

        // Case: Embedded Collection of Items
        CollectionHelper helperFile = new CollectionHelper();
        // A plain collection records its runtime class so readCollection can recreate the same
        // class, which must then be a tracked collection type for the read side to accept it.
        if (!(coll instanceof TrackedCollection)) {
            helperFile.userclass = coll.getClass();
            if (coll instanceof Collection) {
                Collection col = (Collection) coll;
                Object[] items = new Object[col.size()]; // Array to hold rev. items.
                int i = 0;
                for (Iterator it = col.iterator(); it.hasNext();) {
                    Object obj = it.next();
                    // Each element is converted by kind: dates cloned, persistent objects
                    // snapshotted when items are user-embedded or else stored as object ids,
                    // wrapper-typed items normalised by writeWrapper, and the rest passed through
                    // writeBuiltInType.
                    if (obj instanceof Date) {
                        items[i++] = writeDate((Date) obj, true);
                    } else if (obj instanceof PersistenceCapable) {
                        PersistenceCapable pc = (PersistenceCapable) obj;
                        if (myClassMetaData.slotIsItemsUserEmbedded(slot)) {
                            items[i++] = createSCOSnapshot(pc, (ClassMetaData) itemType);
                        } else {
                            items[i++] = (obj == null ? null : object2ref(pc));
                        }
                    } else if ((itemType.getId() & 0x80) != 0) {
                        // primitive wrapper item type
                        items[i++] = writeWrapper(obj, itemType.getId(), fmd.getNullElement() == 0);
                    } else {
                        items[i++] = writeBuiltInType(obj);
                    }
                }
                helperFile.references = items;
            } else {
                // An embedded slot whose value is not a Collection cannot be flattened and is
                // rejected with the runtime exception naming its class.
                throw getLocalPersistenceManager().bindingSupport().runtime(
                    new StringBuffer("ActiveCache failure. Expected Collection type but found ")
                        .append(coll.getClass().getName()).toString());
            }
            return helperFile;
        }
        TrackedCollection collection = (TrackedCollection) coll;
        helperFile.userclass = coll.getClass();
        // User-embedded items in a tracked collection are captured one by one as snapshots; unlike
        // the plain-collection loop, dates have no case of their own here and are cloned by
        // writeBuiltInType.
        if (myClassMetaData.slotIsItemsUserEmbedded(slot)) {
            Collection col = (Collection) coll;
            Object[] items = new Object[col.size()]; // Array to hold rev. items.
            int i = 0;
            for (Iterator it = col.iterator(); it.hasNext();) {
                Object obj = it.next();
                if (obj instanceof PersistenceCapable) {
                    PersistenceCapable pc = (PersistenceCapable) obj;
                    items[i++] = createSCOSnapshot(pc, (ClassMetaData) itemType);
                } else if ((itemType.getId() & 0x80) != 0) {
                    items[i++] = writeWrapper(obj, itemType.getId(), fmd.getNullElement() == 0);
                } else {
                    items[i++] = writeBuiltInType(obj);
                }
            }
            helperFile.references = items;
            return helperFile;
        }

        // Other tracked collections save their state through wrapCollection, leaving references
        // null so readCollection takes the unwrap path.
        helperFile.wrapper = collection.wrapCollection();
        return helperFile;
    }

    /**
     * Returns a clone without any state manager attachment; readDate adds that on restore, and the
     * boolean argument is not consulted.
     */
    protected Object writeDate(Object d, boolean b) {
        if (d == null) {
            return null;
        }
        Date dval = makeCloneOfDate((Date) d);
        return dval;
    }

    /**
     * A null array is stored as null regardless of nullArraysAsNull, leaving that choice to
     * readDates on restore.
     */
    protected Object writeDates(Object d, boolean b) {
        if (d == null) {
            return null;
        } else {
            Date[] dates = (Date[]) ((Date[]) d).clone();
            for (int i = 0; i < dates.length; i++) {
                dates[i] = (Date) writeDate(dates[i], true);
            }
            return dates;
        }
    }

    protected Object writeMap(Object amap, int slot) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
        MapHelper helperFile = new MapHelper();
        helperFile.userclass = amap.getClass();
        MetaDataManager cm = getLocalPersistenceManager().getClassManager();
        // Key and value metadata are resolved separately, so each side decides its own embedding
        // and its own wrapper handling.
        TypeMetaData keyType = cm.getKeyTypeForField(fmd);
        TypeMetaData valueType = cm.getValueTypeForField(fmd);
        try {
            Map mp = (Map) amap;
            Object[] keys = new Object[mp.size()];
            Object[] values = new Object[mp.size()];
            int i = 0;
            boolean keyEmbed = keyType.getEmbedded();
            boolean valueEmbed = valueType.getEmbedded();
            for (Iterator it = mp.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Object kobj = entry.getKey();
                Object vobj = entry.getValue();

                // Null keys are judged by the field's null-key setting, while null values below
                // use the null-element setting.
                if (kobj instanceof Date) {
                    keys[i] = writeDate((Date) kobj, true);
                } else if (kobj instanceof PersistenceCapable) {
                    // An embedded persistent key becomes an SCOCopy snapshot; otherwise only its
                    // object id is kept.
                    if (keyEmbed) {
                        keys[i] = createSCOSnapshot((PersistenceCapable) kobj,
                            (ClassMetaData) keyType);
                    } else {
                        keys[i] = (kobj == null ? null : object2ref((PersistenceCapable) kobj));
                    }
                } else if ((keyType.getId() & 0x80) != 0) {
                    keys[i] = writeWrapper(kobj, keyType.getId(), fmd.getNullKey() == 0);
                } else {
                    keys[i] = writeBuiltInType(kobj);
                }
                if (vobj instanceof Date) {
                    values[i] = writeDate((Date) vobj, true);
                } else if (vobj instanceof PersistenceCapable) {
                    if (valueEmbed) {
                        values[i] = createSCOSnapshot((PersistenceCapable) vobj,
                            (ClassMetaData) valueType);
                    } else {
                        values[i] = (vobj == null ? null : object2ref((PersistenceCapable) vobj));
                    }
                } else if ((valueType.getId() & 0x80) != 0) {
                    values[i] = writeWrapper(vobj, valueType.getId(), fmd.getNullElement() == 0);
                } else {
                    values[i] = writeBuiltInType(vobj);
                }
                i++;
            }
            helperFile.keyRefs = keys;
            helperFile.valueRefs = values;
        } catch (ClassCastException e) {
            throw getLocalPersistenceManager().bindingSupport().runtime(
                new StringBuffer("ActiveCache failure for Map: ").append(e.getMessage())
                    .toString(), e);
        }
        return helperFile;
    }

    /**
     * Records the array's component type so readObjectArray can recreate an array of the same
     * element class and length.
     */
    protected Object writeObjectArray(Object farray, int slot) {
        Object[] fields = (Object[]) farray; // the persistent fields
        // the references
        CollectionHelper helperFile = new CollectionHelper();
        helperFile.userclass = fields.getClass().getComponentType();
        Object[] refArray = new Object[fields.length];
        helperFile.references = refArray;

        // With user-embedded items, persistent elements become snapshots and every other element,
        // nulls included, is stored as the same object without going through writeBuiltInType.
        if (myClassMetaData.slotIsItemsUserEmbedded(slot)) {
            FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
            ClassMetaData itemType = fmd.getTypeMetaData().getInnerType().asClassMetaData();
            for (int i = 0; i < refArray.length; i++) {
                if (fields[i] instanceof PersistenceCapable) {
                    refArray[i] = createSCOSnapshot((PersistenceCapable) fields[i], itemType);
                } else {
                    refArray[i] = fields[i];
                }
            }
            return helperFile;
        }

        // Otherwise persistent elements are stored as object ids and the remaining elements go
        // through writeBuiltInType.
        for (int i = 0; i < refArray.length; i++) {
            if (fields[i] instanceof PersistenceCapable) {
                refArray[i] = (fields[i] != null ? object2ref((PersistenceCapable) fields[i]) : null);
            } else {
                refArray[i] = writeBuiltInType(fields[i]);
            }
        }
        return helperFile;
    }

    /**
     * A non-null wrapper is returned unchanged; a null is kept as null when constructIfNull is
     * true and replaced by a zero or false value of the type cast in that case when it is false;
     * for example, typeId 132 with a null wrapper and constructIfNull false yields new Integer(0).
     */
    protected Object writeWrapper(Object wrapper, int typeId, boolean constructIfNull) {
        switch (typeId) {
        case 130:
            return (wrapper != null || constructIfNull) ? (Byte) wrapper : new Byte((byte) 0);
        case 131:
            return (wrapper != null || constructIfNull) ? (Character) wrapper : new Character((char) 0);
        case 132:
            return (wrapper != null || constructIfNull) ? (Integer) wrapper : new Integer(0);
        case 133:
            return (wrapper != null || constructIfNull) ? (Short) wrapper : new Short((short) 0);
        case 134:
            return (wrapper != null || constructIfNull) ? (Long) wrapper : new Long(0);
        case 136:
            return (wrapper != null || constructIfNull) ? (Float) wrapper : new Float(0);
        case 137:
            return (wrapper != null || constructIfNull) ? (Double) wrapper : new Double(0);
        case 138:
            return (wrapper != null || constructIfNull) ? (Boolean) wrapper : new Boolean(false);
        // Type ids without a case here are an internal error.
        default:
            throw getLocalPersistenceManager().exception().internal(
                "Illegal typeId " + typeId + " for writeWrapper!", null);
        }
    }

    /**
     * Flattened form of an embedded collection or object array; writeCollection and
     * writeObjectArray fill either references or wrapper, never both.
     */
    static final class CollectionHelper {
        /** An Array of references, SCO snapshots or built-in values. */
        Object[] references;

        /**
         * Class of user-created object (rather than JDO subpackage
         * class) used to hold the contents in this class/collection.
         */
        Class userclass;

        /**
         * If this field is non-null, use TrackedCollection to recreate the
         * collection with the given state.
         */
        Object wrapper;
    }

    /**
     * Helper class to hold results where original object is a Map,
     * or one of the subclasses of Map.
     * <p>
     * Just like its companion, CollectionHelper, this object
     * contains the contents directly, in the keyRefs[] and
     * valueRefs[] fields.
     */
    static final class MapHelper {
        /** An Array of references, SCO snapshots or built-in values to hold map keys. */
        Object[] keyRefs;

        /** An Array of references, SCO snapshots or built-in values to hold map values. */
        Object[] valueRefs;

        /**
         * Class of user-created Map object (rather than JDO subpackage
         * class) used to hold the contents in this class/collection.
         */
        Class userclass;
    }
}
