package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Accessor;
import com.midaza.rt.backend.poet.Kernel.Coll;
import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Member;
import com.midaza.rt.backend.poet.Kernel.Rec;
import com.midaza.rt.backend.poet.Kernel.Ref;
import com.midaza.rt.backend.poet.Kernel.Txn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the object reader calls of the native kernel (see {@link Kernel}): a reader is
 * prepared with the members of a class, loads the record of an object and hands out its values
 * one member after another.
 */
public final class ObjectReaderMethods {
    private ObjectReaderMethods() {
    }

    public static int _construct(int dbHdl, String className) {
        return Kernel.handle(new Accessor(Kernel.db(dbHdl), className, false));
    }

    public static void _destruct(int hdl) {
        Kernel.release(hdl);
    }

    public static void _prepareMember(String name, int typeId, int flags, String itemType, int hdl) {
        Kernel.get(hdl, Accessor.class).add(name, typeId, itemType);
    }

    public static void _prepareEmbeddedMember(String name, int hdl, int childHdl) {
        Kernel.get(hdl, Accessor.class).members.add(new Member(name, 0, null, Kernel.get(childHdl, Accessor.class)));
    }

    public static void _endPrepare(int hdl) {
        Kernel.get(hdl, Accessor.class).load(null);
    }

    /**
     * Loads the record of an object as the transaction sees it (handle 0: as committed) and takes
     * the read lock of the transaction.
     */
    public static void _read(int blk, int l, short hv, int cls, int dbHdl, int txnHdl, int hdl) {
        Db db = Kernel.db(dbHdl);
        Txn t = Kernel.txnOrNull(txnHdl);
        long oid = Kernel.oid(l, hv);
        Rec r = t != null ? t.find(oid) : db.store().objects.get(oid);
        if (r == null)
            throw Kernel.error(Kernel.NO_SUCH_OBJECT, "object (" + blk + ":" + hv + "-" + l + ") not found");
        if (t != null)
            t.noteRead(oid, r);
        Accessor a = Kernel.acc(hdl);
        a.target = new Ref(blk, l, hv, r.classId);
        a.load(r.values);
    }

    /** Loads a record that _getAll read ahead. */
    public static void _readPrefetched(int prefetchedHdl, int hdl) {
        Kernel.acc(hdl).load(Kernel.get(prefetchedHdl, TransactionMethods.Prefetched.class).values);
    }

    public static void _afterReadEmbeddedObject(int childHdl, int hdl) {
        Accessor a = Kernel.acc(hdl);
        a.cursor++;
        a.position();
    }

    private static Object next(int hdl) {
        return Kernel.acc(hdl).take();
    }

    /** The member at the cursor is a collection: a missing value reads as empty. */
    private static boolean collection(int hdl) {
        Accessor a = Kernel.acc(hdl);
        int type = a.member().type;
        return type == 17 || type == 22;
    }

    public static boolean _readBoolean(int hdl) {
        Object v = next(hdl);
        return v != null && (Boolean) v;
    }

    public static byte _readByte(int hdl) {
        Object v = next(hdl);
        return v == null ? 0 : (Byte) v;
    }

    public static char _readChar(int hdl) {
        Object v = next(hdl);
        return v == null ? 0 : (Character) v;
    }

    public static double _readDouble(int hdl) {
        Object v = next(hdl);
        return v == null ? 0 : (Double) v;
    }

    public static float _readFloat(int hdl) {
        Object v = next(hdl);
        return v == null ? 0 : (Float) v;
    }

    public static int _readInt(int hdl) {
        Object v = next(hdl);
        return v == null ? 0 : (Integer) v;
    }

    public static long _readLong(int hdl) {
        Object v = next(hdl);
        return v == null ? 0 : (Long) v;
    }

    public static int _readShort(int hdl) {
        Object v = next(hdl);
        return v == null ? 0 : (Short) v;
    }

    public static String _readString(int hdl) {
        return (String) next(hdl);
    }

    private static Object array(int hdl, Object empty, Object nullPair) {
        boolean coll = collection(hdl);
        Object v = next(hdl);
        if (v == null)
            return coll ? empty : nullPair;
        return v;
    }

    public static boolean[] _readBooleans(int hdl) {
        return (boolean[]) array(hdl, new boolean[0], null);
    }

    public static byte[] _readBytes(int hdl) {
        return (byte[]) array(hdl, new byte[0], null);
    }

    public static char[] _readChars(int hdl) {
        return (char[]) array(hdl, new char[0], null);
    }

    public static double[] _readDoubles(int hdl) {
        return (double[]) array(hdl, new double[0], null);
    }

    public static float[] _readFloats(int hdl) {
        return (float[]) array(hdl, new float[0], null);
    }

    public static int[] _readInts(int hdl) {
        return (int[]) array(hdl, new int[0], null);
    }

    public static long[] _readLongs(int hdl) {
        return (long[]) array(hdl, new long[0], null);
    }

    public static short[] _readShorts(int hdl) {
        return (short[]) array(hdl, new short[0], null);
    }

    public static String[] _readStrings(int hdl) {
        return (String[]) array(hdl, new String[0], null);
    }

    // nullable values: pairs of value and null flag

    public static boolean[] _readBooleanWrappers(int hdl) {
        return (boolean[]) array(hdl, new boolean[0], new boolean[] { false, true });
    }

    public static byte[] _readByteWrappers(int hdl) {
        return (byte[]) array(hdl, new byte[0], new byte[] { 0, 1 });
    }

    public static char[] _readCharWrappers(int hdl) {
        return (char[]) array(hdl, new char[0], new char[] { 0, 1 });
    }

    public static double[] _readDoubleWrappers(int hdl) {
        return (double[]) array(hdl, new double[0], new double[] { 0, 1 });
    }

    public static float[] _readFloatWrappers(int hdl) {
        return (float[]) array(hdl, new float[0], new float[] { 0, 1 });
    }

    public static int[] _readIntWrappers(int hdl) {
        return (int[]) array(hdl, new int[0], new int[] { 0, 1 });
    }

    public static long[] _readLongWrappers(int hdl) {
        return (long[]) array(hdl, new long[0], new long[] { 0, 1 });
    }

    public static short[] _readShortWrappers(int hdl) {
        return (short[]) array(hdl, new short[0], new short[] { 0, 1 });
    }

    private static void fill(Object v, int[] out) {
        int[] src = v == null ? new int[out.length] : (int[]) v;
        System.arraycopy(src, 0, out, 0, out.length);
    }

    public static void _readDate(int hdl, int[] out) {
        fill(next(hdl), out);
    }

    public static void _readDateOnly(int hdl, int[] out) {
        fill(next(hdl), out);
    }

    public static void _readTime(int hdl, int[] out) {
        fill(next(hdl), out);
    }

    public static int[] _readDates(int hdl) {
        return (int[]) array(hdl, new int[0], null);
    }

    public static int[] _readDatesOnly(int hdl) {
        return (int[]) array(hdl, new int[0], null);
    }

    public static int[] _readTimes(int hdl) {
        return (int[]) array(hdl, new int[0], null);
    }

    /** A new blob handle holding a copy of the stored bytes, 0 for none. */
    public static int _readBlob(int hdl) {
        byte[] v = (byte[]) next(hdl);
        if (v == null)
            return 0;
        Kernel.Blob b = new Kernel.Blob();
        b.bytes = v.clone();
        return Kernel.handle(b);
    }

    /** Whether the member at the cursor holds a string (an untyped member holds any value). */
    public static boolean _isString(int hdl) {
        Accessor a = Kernel.acc(hdl);
        return a.record.get(a.member().name) instanceof String;
    }

    /** Fills buf with block id, lval, hval and class id; all 0 for a null reference. */
    public static void _readReference(int[] buf, int hdl) {
        Ref r = (Ref) next(hdl);
        if (r == null)
            java.util.Arrays.fill(buf, 0);
        else
            r.fill(buf);
    }

    public static int _getCollection(int hdl) {
        Accessor a = Kernel.acc(hdl);
        String item = a.member().itemType;
        List<Object> v = (List<Object>) a.take();
        return Kernel.handle(new Coll(a.db, v == null ? new ArrayList<>() : v, item));
    }

    public static int _getCollectionOfEmbeddedNonPers(int hdl) {
        return _getCollection(hdl);
    }
}
