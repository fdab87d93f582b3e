package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Rec;
import com.midaza.rt.backend.poet.Kernel.Txn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The extents of the kernel stand-in (see {@link Kernel}): the objects of a class as a
 * transaction sees them, in object id order.
 */
final class Extents {
    private Extents() {
    }

    static List<Long> oids(Db db, Txn txn, String className, boolean subclasses) {
        TreeMap<Long, Rec> all;
        synchronized (Kernel.class) {
            all = new TreeMap<>(db.store().objects);
        }
        if (txn != null) {
            all.putAll(txn.written);
            all.keySet().removeAll(txn.deleted);
        }
        List<Long> result = new ArrayList<>();
        boolean everything = className.equals("java.lang.Object");
        for (Map.Entry<Long, Rec> e : all.entrySet()) {
            int cls = e.getValue().classId;
            if (everything || (subclasses ? db.isA(cls, className)
                                          : className.equals(db.shared.classNames.get(cls))))
                result.add(e.getKey());
        }
        return result;
    }
}
