package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Rec;
import com.midaza.rt.backend.poet.Kernel.Txn;

import java.util.List;

/**
 * Stands in for the extent calls of the native kernel (see {@link Kernel}): a cursor over the
 * objects of a class, taken when it is made.
 */
public final class ExtentMethods {
    private ExtentMethods() {
    }

    static final class Cursor {
        final Db db;
        final Txn txn;
        final List<Long> oids;

        Cursor(Db db, Txn txn, List<Long> oids) {
            this.db = db;
            this.txn = txn;
            this.oids = oids;
        }
    }

    /** The extent of a class (java.lang.Object: of all objects); an unknown class has none. */
    public static int _construct(int dbHdl, int txnHdl, String className, boolean subclasses) {
        Db db = Kernel.db(dbHdl);
        if (!className.equals("java.lang.Object"))
            db.classId(className);
        Txn t = Kernel.txnOrNull(txnHdl);
        return Kernel.handle(new Cursor(db, t, Extents.oids(db, t, className, subclasses)));
    }

    public static void _dispose(int hdl) {
        Kernel.release(hdl);
    }

    public static int _size(int hdl) {
        Cursor c = Kernel.get(hdl, Cursor.class);
        c.db.check();
        return c.oids.size();
    }

    /** Fills buf with the reference of the object at index; false if it was deleted since. */
    public static boolean _get(int hdl, int index, int[] buf) {
        Cursor c = Kernel.get(hdl, Cursor.class);
        c.db.check();
        long oid = c.oids.get(index);
        Rec r = c.txn != null ? c.txn.find(oid) : c.db.store().objects.get(oid);
        if (r == null)
            return false;
        buf[0] = 0;
        buf[1] = (int) oid;
        buf[2] = (short) (oid >>> 32);
        buf[3] = r.classId;
        return true;
    }

    /** The index of the object in the extent, or -1. */
    public static int _find(int hdl, int blk, int l, short hv) {
        Cursor c = Kernel.get(hdl, Cursor.class);
        c.db.check();
        return c.oids.indexOf(Kernel.oid(l, hv));
    }
}
