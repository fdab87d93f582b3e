package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Coll;
import com.midaza.rt.backend.poet.Kernel.Db;

import java.util.ArrayList;

/**
 * Stands in for the OQL query calls of the native kernel (see {@link Kernel} and {@link Oql}).
 */
public final class QueryMethods {
    private QueryMethods() {
    }

    /**
     * Runs an OQL query and returns a collection handle of the result (see
     * CollectionMethods._getElement).
     * @param params the values of $1, $2, ...: references as {block id, lval, hval, class id},
     * collections as Object[] of such references or values, or plain values
     */
    public static int _execute(int dbHdl, int txnHdl, String query, Object[] params) {
        Db db = Kernel.db(dbHdl);
        return Kernel.handle(new Coll(db, new ArrayList<>(Oql.run(db, Kernel.txnOrNull(txnHdl), query, params, null)),
                                      null));
    }
}
