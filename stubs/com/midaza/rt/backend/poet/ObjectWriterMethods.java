package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Accessor;
import com.midaza.rt.backend.poet.Kernel.Coll;
import com.midaza.rt.backend.poet.Kernel.Member;
import com.midaza.rt.backend.poet.Kernel.Rec;
import com.midaza.rt.backend.poet.Kernel.Ref;
import com.midaza.rt.backend.poet.Kernel.Txn;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the object writer calls of the native kernel (see {@link Kernel}): a writer is
 * prepared with the members of a class and takes the values of an object one member after
 * another; the record goes to the transaction when it is ended (top-level writer) or into its
 * owner (embedded writer).
 */
public final class ObjectWriterMethods {
    private ObjectWriterMethods() {
    }

    public static int _construct(int dbHdl, String className) {
        return Kernel.handle(new Accessor(Kernel.db(dbHdl), className, true));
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
        Kernel.get(hdl, Accessor.class).fresh();
    }

    public static void _resetSlotCounter(int hdl) {
        Kernel.acc(hdl).cursor = 0;
    }

    /** Starts the record of an object of the class to be written in the transaction. */
    public static void _beginWrite(int blk, int l, short hv, int cls, int dbHdl, int txnHdl, int hdl) {
        Kernel.db(dbHdl);
        Accessor a = Kernel.acc(hdl);
        a.txn = Kernel.txn(txnHdl);
        a.target = new Ref(blk, l, hv, cls);
        a.fresh();
    }

    /** Hands the record to the transaction, which write locks the object. */
    public static void _endWrite(int hdl) {
        Accessor a = Kernel.acc(hdl);
        Txn t = a.txn;
        Ref r = a.target;
        a.txn = null;
        a.target = null;
        if (t == null)
            throw Kernel.error(Kernel.NO_TRANSACTION, "no object is being written");
        if (t.level == 0)
            throw Kernel.error(Kernel.NO_TRANSACTION, "write without active transaction");
        t.write(r.oid(), new Rec(r.cls, 0, a.takeRecord()));
    }

    public static void _afterWriteEmbeddedObject(int childHdl, int hdl) {
        Kernel.acc(hdl).put(Kernel.acc(childHdl).takeRecord());
    }

    private static void put(int hdl, Object v) {
        Kernel.acc(hdl).put(v);
    }

    public static void _writeBoolean(boolean v, int hdl) {
        put(hdl, v);
    }

    public static void _writeByte(byte v, int hdl) {
        put(hdl, v);
    }

    public static void _writeChar(char v, int hdl) {
        put(hdl, v);
    }

    public static void _writeDouble(double v, int hdl) {
        put(hdl, v);
    }

    public static void _writeFloat(float v, int hdl) {
        put(hdl, v);
    }

    public static void _writeInt(int v, int hdl) {
        put(hdl, v);
    }

    public static void _writeLong(long v, int hdl) {
        put(hdl, v);
    }

    public static void _writeShort(short v, int hdl) {
        put(hdl, v);
    }

    public static void _writeString(String v, int hdl) {
        put(hdl, v);
    }

    public static void _writeBooleans(boolean[] v, int len, int hdl) {
        put(hdl, v == null ? null : java.util.Arrays.copyOf(v, len));
    }

    public static void _writeBooleanWrappers(boolean[] v, int len, int hdl) {
        put(hdl, v == null ? null : java.util.Arrays.copyOf(v, len));
    }

    public static void _writeStrings(String[] v, int len, int hdl) {
        put(hdl, v == null ? null : java.util.Arrays.copyOf(v, len));
    }

    public static void _writeBytes(byte[] v, int hdl) {
        put(hdl, v == null ? null : v.clone());
    }

    public static void _writeChars(char[] v, int hdl) {
        put(hdl, v == null ? null : v.clone());
    }

    public static void _writeDoubles(double[] v, int hdl) {
        put(hdl, v == null ? null : v.clone());
    }

    public static void _writeFloats(float[] v, int hdl) {
        put(hdl, v == null ? null : v.clone());
    }

    public static void _writeInts(int[] v, int hdl) {
        put(hdl, v == null ? null : v.clone());
    }

    public static void _writeLongs(long[] v, int hdl) {
        put(hdl, v == null ? null : v.clone());
    }

    public static void _writeShorts(short[] v, int hdl) {
        put(hdl, v == null ? null : v.clone());
    }

    public static void _writeByteWrappers(byte[] v, int hdl) {
        _writeBytes(v, hdl);
    }

    public static void _writeCharWrappers(char[] v, int hdl) {
        _writeChars(v, hdl);
    }

    public static void _writeDoubleWrappers(double[] v, int hdl) {
        _writeDoubles(v, hdl);
    }

    public static void _writeFloatWrappers(float[] v, int hdl) {
        _writeFloats(v, hdl);
    }

    public static void _writeIntWrappers(int[] v, int hdl) {
        _writeInts(v, hdl);
    }

    public static void _writeLongWrappers(long[] v, int hdl) {
        _writeLongs(v, hdl);
    }

    public static void _writeShortWrappers(short[] v, int hdl) {
        _writeShorts(v, hdl);
    }

    public static void _writeDate(int year, int month, int day, int hour, int minute, int second, int hdl) {
        put(hdl, new int[] { year, month, day, hour, minute, second });
    }

    public static void _writeDateOnly(int year, int month, int day, int hdl) {
        put(hdl, new int[] { year, month, day });
    }

    public static void _writeTime(int hour, int minute, int second, int hdl) {
        put(hdl, new int[] { hour, minute, second });
    }

    public static void _writeDates(int[] v, int hdl) {
        _writeInts(v, hdl);
    }

    public static void _writeDatesOnly(int[] v, int hdl) {
        _writeInts(v, hdl);
    }

    public static void _writeTimes(int[] v, int hdl) {
        _writeInts(v, hdl);
    }

    /** Stores a copy of the blob's bytes; handle 0 stores none. */
    public static void _writeBlob(int blobHdl, int hdl) {
        put(hdl, blobHdl == 0 ? null : Kernel.blob(blobHdl).bytes.clone());
    }

    public static void _writeReference(int blk, int l, short hv, int cls, int hdl, int dbHdl) {
        put(hdl, l == 0 && hv == 0 ? null : new Ref(blk, l, hv, cls));
    }

    /** A new, empty collection stored at the cursor, filled through its handle. */
    public static int _getCollection(int hdl) {
        Accessor a = Kernel.acc(hdl);
        String item = a.member().itemType;
        List<Object> list = new ArrayList<>();
        a.put(list);
        return Kernel.handle(new Coll(a.db, list, item));
    }

    public static int _getCollectionOfEmbeddedNonPers(int hdl) {
        return _getCollection(hdl);
    }
}
