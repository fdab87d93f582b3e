package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Ref;
import com.midaza.rt.backend.poet.Kernel.Txn;

import java.util.TreeSet;

/**
 * Stands in for the named roots of the native kernel (see {@link Kernel}): names bound to
 * objects, changed within a transaction and stored at its commit.
 */
public final class NameMethods {
    private NameMethods() {
    }

    private static Ref visible(Txn t, String name) {
        if (t.unbound.contains(name))
            return null;
        Ref r = t.bound.get(name);
        return r != null ? r : t.db.store().names.get(name);
    }

    public static void _bind(String name, int blk, int l, short hv, int cls, int dbHdl, int txnHdl) {
        Kernel.db(dbHdl);
        Txn t = Kernel.txn(txnHdl);
        if (t.db.readOnly)
            throw Kernel.error(Kernel.READ_ONLY, "database is opened read only");
        synchronized (Kernel.class) {
            if (visible(t, name) != null)
                throw Kernel.error(Kernel.NAME_NOT_UNIQUE, "the name '" + name + "' is bound already");
            t.unbound.remove(name);
            t.bound.put(name, new Ref(blk, l, hv, cls));
        }
    }

    /** Fills buf with the reference bound to the name; false if the name is not bound. */
    public static boolean _lookup(String name, int[] buf, int dbHdl, int txnHdl) {
        Db db = Kernel.db(dbHdl);
        Txn t = Kernel.txnOrNull(txnHdl);
        Ref r;
        synchronized (Kernel.class) {
            r = t != null ? visible(t, name) : db.store().names.get(name);
            if (r != null && (t != null ? t.find(r.oid()) : db.store().objects.get(r.oid())) == null)
                r = null;
        }
        if (r == null)
            return false;
        r.fill(buf);
        return true;
    }

    public static void _unbind(String name, int dbHdl, int txnHdl) {
        Kernel.db(dbHdl);
        Txn t = Kernel.txn(txnHdl);
        synchronized (Kernel.class) {
            if (visible(t, name) == null)
                throw Kernel.error(Kernel.NAME_NOT_FOUND, "the name '" + name + "' is not bound");
            t.bound.remove(name);
            if (t.db.store().names.containsKey(name))
                t.unbound.add(name);
        }
    }

    public static String[] _getNames(int dbHdl, int txnHdl) {
        Db db = Kernel.db(dbHdl);
        Txn t = Kernel.txnOrNull(txnHdl);
        TreeSet<String> names;
        synchronized (Kernel.class) {
            names = new TreeSet<>(db.store().names.keySet());
            if (t != null) {
                names.removeAll(t.unbound);
                names.addAll(t.bound.keySet());
            }
        }
        return names.toArray(new String[0]);
    }
}
