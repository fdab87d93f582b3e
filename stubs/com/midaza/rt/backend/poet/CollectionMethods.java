package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Coll;
import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Ref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the collection calls of the native kernel (see {@link Kernel}): collections of
 * references or values stored in an object, sets made for query results, and queries on
 * collections.
 */
public final class CollectionMethods {
    private CollectionMethods() {
    }

    /** An empty set for objects of the class. */
    public static int _constructSet(int dbHdl, int txnHdl, int classId) {
        Db db = Kernel.db(dbHdl);
        return Kernel.handle(new Coll(db, new ArrayList<>(), classId == 0 ? null : db.className(classId)));
    }

    /** Fills the set with the elements of the collection that the query selects; returns the set. */
    public static int _query(int txnHdl, String query, int collHdl, int setHdl) {
        Coll c = Kernel.coll(collHdl);
        Coll set = Kernel.coll(setHdl);
        set.elements.clear();
        set.elements.addAll(Oql.run(c.db, Kernel.txnOrNull(txnHdl), query, null, c.elements));
        return setHdl;
    }

    public static void _dispose(int txnHdl, int collHdl) {
        Kernel.release(collHdl);
    }

    /** The class id of the elements, 0 if the collection has no element class. */
    public static int _getClassId(int txnHdl, int collHdl) {
        Coll c = Kernel.coll(collHdl);
        if (c.itemType != null)
            return c.db.classId(c.itemType);
        for (Object e : c.elements)
            if (e instanceof Map)
                return c.db.classId((String) ((Map) e).get(Kernel.CLASS_KEY));
        return 0;
    }

    public static int _size(int txnHdl, int collHdl) {
        return Kernel.coll(collHdl).elements.size();
    }

    /** A reference as {block id, lval, hval, class id} (all 0 for null), or a value. */
    public static Object _getElement(int txnHdl, int collHdl, int index) {
        Object e = Kernel.coll(collHdl).elements.get(index);
        return e instanceof Ref ? ((Ref) e).toArray() : e;
    }

    public static void _clear(int txnHdl, int collHdl) {
        Kernel.coll(collHdl).elements.clear();
    }

    public static void _addReference(int txnHdl, int collHdl, int blk, int l, short hv, int cls) {
        Kernel.coll(collHdl).elements.add(l == 0 && hv == 0 ? null : new Ref(blk, l, hv, cls));
    }

    /** Adds a value that is no object: a String, a number, a date... */
    public static void _addValue(int txnHdl, int collHdl, Object value) {
        Kernel.coll(collHdl).elements.add(value);
    }

    /** The name of the declared type of the elements, or null. */
    public static String _getItemType(int txnHdl, int collHdl) {
        return Kernel.coll(collHdl).itemType;
    }
}
