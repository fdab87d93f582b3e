/*
 * Turns a persistent object's indexed field values into B-tree keys, one result entry per index
 * description. extract temporarily installs this extractor as the object's state manager and asks
 * the object to provide each indexed field. The provided*Field callbacks and write* helpers
 * convert the value and store the key in _current, which extract reads right after each call.
 * Scalars become one BTKey, while arrays and collections become a BTKey[] with one key per
 * element. References become an int object id, and null wrappers, dates and references become
 * zero. Compound indexes combine their slot keys into a BTKeyComp, and serialized or blob fields
 * throw.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTKeyComp;
import com.midaza.rt.backend.navajo.index.BTKeyDouble;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTKeyLong;
import com.midaza.rt.backend.navajo.index.BTKeyString;
import com.midaza.rt.backend.navajo.index.IndexException;
import com.midaza.rt.db.DelegatingStateManager;
import com.midaza.rt.db.ExtendedStateManager;
import com.midaza.rt.db.KeyExtractor;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.jdo.spi.PersistenceCapable;

public class NavajoKeyExtractor extends DelegatingStateManager implements KeyExtractor {

    /**
     * Shared empty result returned for classes without indexes; callers get the same instance each
     * time.
     */
    private static final Object nothingExtracted = new Object[0];
    final List indexDescriptions;
    final ClassMetaData myClassMetaData;
    final LocalPersManagerFactory pmf;
    /**
     * Key produced by the most recent provide callback; it is meaningful only between a
     * jdoProvideField call and extract's read right after it.
     */
    private Object _current;

    public NavajoKeyExtractor(ClassMetaData cmd, List nis, LocalPersManagerFactory pmf) {
        this.myClassMetaData = cmd;
        this.indexDescriptions = nis;
        this.pmf = pmf;
    }

    /**
     * Synchronized because the delegee and _current are instance fields used by every call;
     * concurrent extractions would overwrite each other's keys.
     */
    synchronized public Object extract(ExtendedStateManager sm) {
        int noIndexes = indexDescriptions.size();
        if (noIndexes == 0) {
            return nothingExtracted;
        }
        Object result[] = new Object[noIndexes];
        setDelegee(sm);
        PersistenceCapable pc = sm.getPersistenceCapable();
        // With this object as state manager, jdoProvideField calls back into the provided*Field
        // methods below instead of the real state manager's.
        pc.jdoReplaceStateManager(this);
        try {
            for (int i = 0; i < noIndexes; i++) {
                NavajoIndexDescription nid = (NavajoIndexDescription) indexDescriptions.get(i);

                int slots = nid.getNumberOfIndexedSlots();
                // A single-slot result is stored as it is, so entry i is a BTKey or, for array and
                // collection slots, a BTKey[].
                if (slots == 1) {
                    int slotId = nid.getIndexedSlotId(0);
                    pc.jdoProvideField(slotId);
                    result[i] = _current;
                } else {
                    BTKey keys[] = new BTKey[slots];
                    for (int j = 0; j < slots; j++) {
                        int slotId = nid.getIndexedSlotId(j);
                        pc.jdoProvideField(slotId);
                        // Each slot of a compound index must yield one BTKey; components keep the
                        // slot order of the description.
                        keys[j] = (BTKey) _current;
                    }
                    try {
                        result[i] = new BTKeyComp(keys);
                    } catch (IndexException ie) {
                        // A failure building the compound key is rethrown as the persistence
                        // manager's runtime exception with the cause attached.
                        throw sm.getLocalPersistenceManager().exception().runtime("IndexError", ie);
                    }
                }
            }
        } finally {
            // Restoring sm and clearing the delegee also runs when a callback throws, so the
            // object is not left pointing at this extractor.
            pc.jdoReplaceStateManager(sm);
            setDelegee(null);
        }
        return result;
    }

    /**
     * A null component type and type id 1 both key the element by its object id; any other id
     * prints the id and throws.
     */
    private BTKey getCollectionKey(Object o, TypeMetaData compMD) {
        if (compMD == null) {
            return new BTKeyInt(getOID(o));
        } else {
            switch (compMD.getId()) {
            case 1:
                return new BTKeyInt(getOID(o));
            default:
                System.out.println("unknown index " + compMD.getId());
                notSupported();
                return null;
            }
        }
    }

    /**
     * null becomes 0, so null references share key 0; a value that is not PersistenceCapable
     * throws in notSupported before the cast is reached.
     */
    private final int getOID(Object o) {
        if (o == null) {
            return 0;
        } else if (!(o instanceof PersistenceCapable)) {
            notSupported();
        }
        return LocalPersistenceManager.getIntId((PersistenceCapable) o);
    }

    /**
     * Always throws, so the return after its call in getCollectionKey is never reached.
     */
    private void notSupported() {
        throw pmf.exception().unsupported("index on member not supported");
    }

    /**
     * false and true become int keys 0 and 1.
     */
    public void providedBooleanField(PersistenceCapable pc, int fieldNumber, boolean currentValue) {
        _current = new BTKeyInt(currentValue ? 1 : 0);
    }

    public void providedByteField(PersistenceCapable pc, int fieldNumber, byte currentValue) {
        _current = new BTKeyInt(currentValue);
    }

    public void providedCharField(PersistenceCapable pc, int fieldNumber, char currentValue) {
        _current = new BTKeyInt(currentValue);
    }

    public void providedDoubleField(PersistenceCapable pc, int fieldNumber, double currentValue) {
        _current = new BTKeyDouble(currentValue);
    }

    /**
     * Widened to double, so float and double fields produce the same key class.
     */
    public void providedFloatField(PersistenceCapable pc, int fieldNumber, float currentValue) {
        _current = new BTKeyDouble(currentValue);
    }

    public void providedIntField(PersistenceCapable pc, int fieldNumber, int currentValue) {
        _current = new BTKeyInt(currentValue);
    }

    public void providedLongField(PersistenceCapable pc, int fieldNumber, long currentValue) {
        _current = new BTKeyLong(currentValue);
    }

    /**
     * Dispatches on the declared field type id, not on the value's runtime class, so a value of
     * another class fails its cast. Serialized fields are checked first and throw. Every other
     * branch either sets _current or throws, as for blobs and unknown ids.
     */
    public final void providedObjectField(PersistenceCapable pc, int fieldNumber, Object currentValue) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(fieldNumber);
        if (fmd.getSerialized()) {
            writeSerialized(currentValue, fieldNumber);
            return;
        }
        int id = fmd.getTypeMetaData().getId();
        switch (id) {
        case 1:
            writeObject(currentValue, fieldNumber);
            break;
        case 11:
            writeDate(currentValue, fieldNumber);
            break;
        case 12:
            writeBlob(currentValue, fieldNumber);
            break;
        case 17:
            writeCollection(currentValue, fieldNumber, fmd.getItemType());
            break;
        case 130:
            writeByteWrapper((Byte) currentValue, fieldNumber);
            break;
        case 131:
            writeCharWrapper((Character) currentValue, fieldNumber);
            break;
        case 132:
            writeIntWrapper((Integer) currentValue, fieldNumber);
            break;
        case 133:
            writeShortWrapper((Short) currentValue, fieldNumber);
            break;
        case 134:
            writeLongWrapper((Long) currentValue, fieldNumber);
            break;
        case 136:
            writeFloatWrapper((Float) currentValue, fieldNumber);
            break;
        case 137:
            writeDoubleWrapper((Double) currentValue, fieldNumber);
            break;
        case 138:
            writeBooleanWrapper((Boolean) currentValue, fieldNumber);
            break;
        case 257:
            writeArray((Object[]) currentValue, fieldNumber);
            break;
        case 258:
            writeBytes((byte[]) currentValue, fieldNumber);
            break;
        case 259:
            writeChars((char[]) currentValue, fieldNumber);
            break;
        case 260:
            writeInts((int[]) currentValue, fieldNumber);
            break;
        case 261:
            writeShorts((short[]) currentValue, fieldNumber);
            break;
        case 262:
            writeLongs((long[]) currentValue, fieldNumber);
            break;
        case 263:
            writeStrings((String[]) currentValue, fieldNumber);
            break;
        case 264:
            writeFloats((float[]) currentValue, fieldNumber);
            break;
        case 265:
            writeDoubles((double[]) currentValue, fieldNumber);
            break;
        case 266:
            writeBooleans((boolean[]) currentValue, fieldNumber);
            break;
        case 267:
            writeDates(currentValue, fieldNumber);
            break;
        case 268:
            writeBlobs((Object[]) currentValue, fieldNumber);
            break;
        default:
            throw pmf.exception().runtime("unrecognized slot type: " + id);
        }
    }

    public void providedShortField(PersistenceCapable pc, int fieldNumber, short currentValue) {
        _current = new BTKeyInt(currentValue);
    }

    public void providedStringField(PersistenceCapable pc, int fieldNumber, String currentValue) {
        _current = BTKeyString.makeKey(currentValue);
    }

    /**
     * A null array yields an empty key array. Each element, null included, becomes its object id,
     * with null giving 0.
     */
    public void writeArray(Object[] value, int comp) {
        int len = (value != null) ? value.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            int oid = getOID(value[i]);
            keys[i] = new BTKeyInt(oid);
        }
    }

    public void writeBlob(Object o, int comp) {
        notSupported();
    }

    public void writeBlobs(Object[] ub, int comp) {
        notSupported();
    }

    /**
     * A null Boolean is indexed as false, so null and false both give key 0.
     */
    protected void writeBooleanWrapper(Boolean value, int comp) {
        if (value != null) {
            providedBooleanField(null, comp, value.booleanValue());
        } else {
            providedBooleanField(null, comp, false);
        }
    }

    public void writeBooleans(boolean[] bl, int comp) {
        int len = (bl != null) ? bl.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            boolean b = bl[i];
            int b1 = b ? 1 : 0;
            keys[i] = new BTKeyInt(b1);
        }
    }

    /**
     * A null Byte becomes 0 and shares key 0 with a real zero.
     */
    protected void writeByteWrapper(Byte value, int comp) {
        if (value != null) {
            providedByteField(null, comp, value.byteValue());
        } else {
            providedByteField(null, comp, (byte) 0);
        }
    }

    public void writeBytes(byte[] bl, int comp) {
        int len = (bl != null) ? bl.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = new BTKeyInt(bl[i]);
        }
    }

    protected void writeCharWrapper(Character value, int comp) {
        if (value != null) {
            providedCharField(null, comp, value.charValue());
        } else {
            providedCharField(null, comp, (char) 0);
        }
    }

    public void writeChars(char[] bl, int comp) {
        int len = (bl != null) ? bl.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = new BTKeyInt(bl[i]);
        }
    }

    /**
     * Example: a list of two persistent objects whose int ids are 5 and 9, with no component type,
     * gives keys [5, 9]. A null collection gives an empty array, and a value that is not a
     * Collection throws.
     */
    public void writeCollection(Object value, int comp, TypeMetaData compMD) {
        if (value == null) {
            BTKey[] empty = new BTKey[0];
            _current = empty;
            return;
        }
        if (!(value instanceof Collection)) {
            notSupported();
        }
        Collection valColl = (Collection) value;
        // The array is sized from size() before iterating, so the iterator has to return exactly
        // that many elements.
        BTKey[] keys = new BTKey[valColl.size()];
        _current = keys;
        if (keys.length > 0) {
            Iterator iter = valColl.iterator();
            int pos = 0;
            while (iter.hasNext()) {
                Object o = iter.next();
                BTKey k = getCollectionKey(o, compMD);
                keys[pos++] = k;
            }
        }
    }

    /**
     * Keys on milliseconds from getTime(); a null Date gives 0L, the same key as the epoch
     * instant.
     */
    public void writeDate(Object value, int comp) {
        _current = new BTKeyLong((value == null) ? 0L : ((Date) value).getTime());
    }

    /**
     * Null entries inside the array also map to 0L.
     */
    public void writeDates(Object ds, int comp) {
        Date[] dt = (Date[]) ds;
        int len = (dt != null) ? dt.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = new BTKeyLong((dt[i] == null) ? 0L : dt[i].getTime());
        }
    }

    /**
     * A null Double is indexed as 0.0.
     */
    protected void writeDoubleWrapper(Double value, int comp) {
        if (value != null) {
            providedDoubleField(null, comp, value.doubleValue());
        } else {
            providedDoubleField(null, comp, (double) 0);
        }
    }

    public void writeDoubles(double[] ds, int comp) {
        int len = (ds != null) ? ds.length : 0;
        BTKey[] null_or_values = new BTKey[len];
        _current = null_or_values;
        // The loop bound is the key array's length, which is 0 for a null input, so ds is not read
        // when it is null.
        for (int i = 0; i < null_or_values.length; i++) {
            null_or_values[i] = new BTKeyDouble(ds[i]);
        }
    }

    protected void writeFloatWrapper(Float value, int comp) {
        if (value != null) {
            providedFloatField(null, comp, value.floatValue());
        } else {
            providedFloatField(null, comp, (float) 0);
        }
    }

    /**
     * Floats are widened to BTKeyDouble, matching providedFloatField.
     */
    public void writeFloats(float[] fs, int comp) {
        int len = (fs != null) ? fs.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = new BTKeyDouble(fs[i]);
        }
    }

    /**
     * A null Integer becomes key 0.
     */
    protected void writeIntWrapper(Integer value, int comp) {
        if (value != null) {
            providedIntField(null, comp, value.intValue());
        } else {
            providedIntField(null, comp, 0);
        }
    }

    public void writeInts(int[] il, int comp) {
        int len = (il != null) ? il.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = new BTKeyInt(il[i]);
        }
    }

    protected void writeLongWrapper(Long value, int comp) {
        if (value != null) {
            providedLongField(null, comp, value.longValue());
        } else {
            providedLongField(null, comp, (long) 0);
        }
    }

    public void writeLongs(long[] ll, int comp) {
        int len = (ll != null) ? ll.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = new BTKeyLong(ll[i]);
        }
    }

    /**
     * A reference field is keyed by the referenced object's int id; null gives 0.
     */
    public void writeObject(Object value, int comp) {
        int oid = getOID(value);
        _current = new BTKeyInt(oid);
    }

    public void writeSerialized(Object o, int comp) {
        notSupported();
    }

    /**
     * A null Short becomes key 0.
     */
    protected void writeShortWrapper(Short value, int comp) {
        if (value != null) {
            providedShortField(null, comp, value.shortValue());
        } else {
            providedShortField(null, comp, (short) 0);
        }
    }

    public void writeShorts(short[] sl, int comp) {
        int len = (sl != null) ? sl.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = new BTKeyInt(sl[i]);
        }
    }

    /**
     * Each element goes through BTKeyString.makeKey, the same conversion used for a single String
     * field.
     */
    public void writeStrings(String[] ss, int comp) {
        int len = (ss != null) ? ss.length : 0;
        BTKey[] keys = new BTKey[len];
        _current = keys;
        for (int i = 0; i < len; i++) {
            keys[i] = BTKeyString.makeKey(ss[i]);
        }
    }
}
