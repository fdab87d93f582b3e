package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.ListFromIterator;
import com.midaza.tools.browser.common.DBService;

/**
 * The named roots of a database: row i is the object bound to the i-th name. The roots may be of
 * different classes; the columns follow the class of the first root, and rows of other classes
 * show their fields as undefined.
 */
class RootsObjectList implements GenericObjectList {
    private final ListFromIterator names;

    private final CollectionTable table;

    RootsObjectList(ListFromIterator names, CollectionTable table) {
        this.names = names;
        this.table = table;
    }

    public ClassMetaData getGenericClass() {
        if (names.size() == 0) {
            return null;
        }
        return DBService.getGenericClass(getObjectAt(0),
                table.getDBService().getPersistenceManager());
    }

    public Object getObjectAt(int row) {
        LocalTransaction tx = (LocalTransaction)table.getDBService().getTransaction();
        return tx.lookup((String)names.get(row));
    }

    public int getSize() {
        return names.size();
    }
}
