package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import javax.jdo.spi.PersistenceCapable;

/**
 * Keeps the field values of an object, one per slot: provideFields stores them and replaceFields
 * puts them back. Primitive and String values are kept as they are. Object values go through the
 * write hooks when stored and the read hooks when put back, chosen by the slot's type id, so
 * that a subclass decides what is copied and how references are kept: Snapshot (rollback)
 * keeps the objects themselves, Copy (database cache) keeps object ids. Null values are stored
 * without a write hook; the read hooks see them.
 */
public abstract class AbstractSnapshot extends DelegatingStateManager {

    protected ClassMetaData myClassMetaData;
    private final Object[] values;

    protected AbstractSnapshot(int nSlots) {
        values = new Object[nSlots];
    }

    protected AbstractSnapshot(ExtendedStateManager sm, int nSlots) {
        this(nSlots);
        setDelegee(sm);
    }

    /**
     * Forgets all stored values.
     */
    protected void clear() {
        Arrays.fill(values, null);
    }

    /**
     * Calls the public clone method of a Cloneable object.
     *
     * @throws CloneNotSupportedException if the object cannot be cloned that way
     */
    protected Object clone(Object obj) throws CloneNotSupportedException {
        if (obj == null)
            return null;
        if (!(obj instanceof Cloneable))
            throw new CloneNotSupportedException(obj.getClass().getName());
        try {
            Method m = obj.getClass().getMethod("clone");
            return m.invoke(obj);
        }
        catch (NoSuchMethodException e) {
            throw new CloneNotSupportedException(obj.getClass().getName());
        }
        catch (IllegalAccessException e) {
            throw new CloneNotSupportedException(obj.getClass().getName());
        }
        catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof CloneNotSupportedException)
                throw (CloneNotSupportedException) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new CloneNotSupportedException(t.toString());
        }
    }

    /**
     * Copies an array of primitives, strings or other immutable values.
     *
     * @param array  the array, or null
     * @param typeId the type id of the slot
     */
    protected Object cloneArray(Object array, int typeId) {
        if (array == null)
            return null;
        int n = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), n);
        System.arraycopy(array, 0, copy, 0, n);
        return copy;
    }

    /**
     * Returns a copy of a blob made by the binding, or null for null.
     */
    protected Object duplicateBlob(Object blob, boolean flag) {
        if (blob == null)
            return null;
        return bindingSupport().makeBlobCopy(blob, flag, getLocalStateManager());
    }

    /**
     * Returns a new blob array with a copy of each blob, or null for null.
     */
    protected Object duplicateBlobArray(Object[] blobs, boolean flag) {
        if (blobs == null)
            return null;
        Object[] result = bindingSupport().makeBlobArray(blobs.length);
        for (int i = 0; i < blobs.length; i++)
            result[i] = duplicateBlob(blobs[i], flag);
        return result;
    }

    /**
     * Returns a clone of the date, of the same class.
     */
    protected Date makeCloneOfDate(Date date) {
        return (date == null) ? null : (Date) date.clone();
    }

    /**
     * The values with their field names, for toString.
     */
    public String valuesToString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                sb.append(", ");
            if (myClassMetaData != null)
                sb.append(myClassMetaData.getFieldMetaData(i).getName()).append('=');
            sb.append(values[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * Stores a value of an object slot: an embedded object as a snapshot of its own, any other
     * persistent object as object2ref gives it, and other values as they are.
     */
    protected Object writeObject(Object value, int slot) {
        if (value instanceof PersistenceCapable && !(value instanceof PersistentObject)) {
            PersistenceCapable pc = (PersistenceCapable) value;
            if (myClassMetaData.slotIsStoredEmbedded(slot)) {
                ClassManager cm = getLocalPersistenceManager().getClassManager();
                FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
                ClassMetaData cmd = (fmd.getTypeMetaData() instanceof ClassMetaData)
                                    ? cm.getClassMetaDataForField(fmd)
                                    : cm.getClassMetaData(pc);
                return createSCOSnapshot(pc, cmd);
            }
            return object2ref(pc);
        }
        return value;
    }

    /**
     * Gives back a value stored by writeObject: a snapshot is restored, an object id becomes its
     * object, and anything else is returned as it is.
     */
    protected Object readObject(int slot, Object value) {
        if (value instanceof SCORestorable)
            return restoreSCOSnapshot((SCORestorable) value);
        if (value instanceof Referencable)
            return getLocalPersistenceManager().getObject((Referencable) value);
        return value;
    }

    /**
     * Stores the value of an object slot through the hook of its type id.
     */
    private Object writeValue(int slot, Object value) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
        if (fmd.getSerialized())
            return value;
        int typeId = myClassMetaData.getSlotTypeId(slot);
        switch (typeId) {
        case 1:
            return writeObject(value, slot);
        case 11:
            return writeDate(value, false);
        case 24:
        case 25:
            return (value instanceof Date) ? writeDate(value, false) : value;
        case 12:
        case 26:
            return writeBlob(value);
        case 17:
            return writeCollection(value, slot);
        case 22:
            return writeMap(value, slot);
        case 257:
            return writeObjectArray(value, slot);
        case 267:
            return writeDates(value, false);
        case 280:
        case 281:
            return (value instanceof Date[]) ? writeDates(value, false) : cloneArray(value, typeId);
        case 268:
        case 282:
            return writeBlobArray((Object[]) value);
        case 258:
        case 259:
        case 260:
        case 261:
        case 262:
        case 263:
        case 264:
        case 265:
        case 266:
        case 275:
        case 276:
        case 277:
            return cloneArray(value, typeId);
        case 130:
        case 131:
        case 132:
        case 133:
        case 134:
        case 136:
        case 137:
        case 138:
            return writeWrapper(value, typeId, true);
        default:
            // strings, big numbers and locales are immutable
            return value;
        }
    }

    /**
     * Gives back the value of an object slot through the hook of its type id.
     */
    private Object readValue(int slot, Object value) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
        if (fmd.getSerialized())
            return value;
        int typeId = myClassMetaData.getSlotTypeId(slot);
        switch (typeId) {
        case 1:
            return readObject(slot, value);
        case 11:
            return readDate(value, false);
        case 24:
        case 25:
            return (value == null || value instanceof Date) ? readDate(value, false) : value;
        case 12:
        case 26:
            return readBlob(value);
        case 17:
            return readCollection(slot, value);
        case 22:
            return readMap(slot, value);
        case 257:
            return readObjectArray(value, slot);
        case 267:
            return readDates(value, false);
        case 280:
        case 281:
            return (value == null || value instanceof Date[])
                   ? readDates(value, false) : readBasicTypeArray(value, typeId);
        case 268:
        case 282:
            return readBlobArray(value);
        case 258:
        case 259:
        case 260:
        case 261:
        case 262:
        case 263:
        case 264:
        case 265:
        case 266:
        case 275:
        case 276:
        case 277:
            return readBasicTypeArray(value, typeId);
        default:
            return value;
        }
    }

    // ----------------------------------------------------------------- hooks

    protected abstract SCORestorable createSCOSnapshot(PersistenceCapable pc, ClassMetaData cmd);

    protected abstract Object object2ref(PersistenceCapable pc);

    protected abstract Object readBasicTypeArray(Object value, int typeId);

    protected abstract Object readBlob(Object value);

    protected abstract Object readBlobArray(Object value);

    protected abstract Object readCollection(int slot, Object value);

    /**
     * @param element true for an element of an array or container, false for a field
     */
    protected abstract Object readDate(Object value, boolean element);

    protected abstract Object readDates(Object value, boolean element);

    protected abstract Object readMap(int slot, Object value);

    protected abstract Object readObjectArray(Object value, int slot);

    protected abstract Object restoreSCOSnapshot(SCORestorable sco);

    protected abstract Object writeBlob(Object value);

    protected abstract Object writeBlobArray(Object[] value);

    protected abstract Object writeCollection(Object value, int slot);

    /**
     * @param element true for an element of an array or container, false for a field
     */
    protected abstract Object writeDate(Object value, boolean element);

    protected abstract Object writeDates(Object value, boolean element);

    protected abstract Object writeMap(Object value, int slot);

    protected abstract Object writeObjectArray(Object value, int slot);

    /**
     * @param constructIfNull true to keep null as null, false to store the zero value instead
     */
    protected abstract Object writeWrapper(Object value, int typeId, boolean constructIfNull);

    // ----------------------------------------------------------------- callbacks

    public void providedBooleanField(PersistenceCapable pc, int slot, boolean value) {
        values[slot] = Boolean.valueOf(value);
    }

    public void providedCharField(PersistenceCapable pc, int slot, char value) {
        values[slot] = Character.valueOf(value);
    }

    public void providedByteField(PersistenceCapable pc, int slot, byte value) {
        values[slot] = Byte.valueOf(value);
    }

    public void providedShortField(PersistenceCapable pc, int slot, short value) {
        values[slot] = Short.valueOf(value);
    }

    public void providedIntField(PersistenceCapable pc, int slot, int value) {
        values[slot] = Integer.valueOf(value);
    }

    public void providedLongField(PersistenceCapable pc, int slot, long value) {
        values[slot] = Long.valueOf(value);
    }

    public void providedFloatField(PersistenceCapable pc, int slot, float value) {
        values[slot] = Float.valueOf(value);
    }

    public void providedDoubleField(PersistenceCapable pc, int slot, double value) {
        values[slot] = Double.valueOf(value);
    }

    public void providedStringField(PersistenceCapable pc, int slot, String value) {
        values[slot] = value;
    }

    public void providedObjectField(PersistenceCapable pc, int slot, Object value) {
        values[slot] = (value == null) ? null : writeValue(slot, value);
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? false : ((Boolean) v).booleanValue();
    }

    public char replacingCharField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? '\0' : ((Character) v).charValue();
    }

    public byte replacingByteField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? 0 : ((Byte) v).byteValue();
    }

    public short replacingShortField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? 0 : ((Short) v).shortValue();
    }

    public int replacingIntField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? 0 : ((Integer) v).intValue();
    }

    public long replacingLongField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? 0L : ((Long) v).longValue();
    }

    public float replacingFloatField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? 0.0F : ((Float) v).floatValue();
    }

    public double replacingDoubleField(PersistenceCapable pc, int slot) {
        Object v = values[slot];
        return (v == null) ? 0.0D : ((Double) v).doubleValue();
    }

    public String replacingStringField(PersistenceCapable pc, int slot) {
        return (String) values[slot];
    }

    public Object replacingObjectField(PersistenceCapable pc, int slot) {
        return readValue(slot, values[slot]);
    }
}
