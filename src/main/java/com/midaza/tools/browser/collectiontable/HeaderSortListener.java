package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.tools.browser.common.ClassInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Sorts an extent table by a click on a column header. The OID column, and the fixed column,
 * sort by OID; a field column sorts by an index whose first member is that field. A click on the
 * column that is sorted already reverses the direction. Double clicks are left to the
 * size-to-fit listener.
 */
class HeaderSortListener extends MouseAdapter {
    private final CollectionTable owner;

    HeaderSortListener(CollectionTable owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 1 || !(owner.sourceList instanceof ExtentObjectList)) {
            return;
        }
        ExtentObjectList list = (ExtentObjectList)owner.sourceList;
        JTable table = ((JTableHeader)e.getSource()).getTable();
        String index = null; // OID
        if (table == owner.scrollTable) {
            int col = table.columnAtPoint(e.getPoint());
            if (col == -1) {
                return;
            }
            // scroll model column 0 is the OID, column j + 1 is field j
            int field = table.convertColumnIndexToModel(col) - 1;
            if (field >= 0) {
                ClassInfo.FieldInfo info = ClassInfo.getClassInfo(
                        list.getGenericClass()).getFieldInfos()[field];
                Iterator iter = info.getPrimaryIndices();
                if (!iter.hasNext()) {
                    return; // no index starts with this field
                }
                index = ((IndexMetaData)iter.next()).getName();
                while (iter.hasNext()) {
                    String name = ((IndexMetaData)iter.next()).getName();
                    if (name.equals(list.getIndex())) {
                        index = name;
                    }
                }
            }
        }
        boolean same = index == null ? list.getIndex() == null : index.equals(list.getIndex());
        owner.sortByIndex(index, same ? list.getDescendingMode() : true);
    }
}
