package com.midaza.tools.browser.collectiontable;

import javax.swing.SwingUtilities;

/**
 * Selects a row of an extent table once the table has taken its new contents, and scrolls the row
 * into view. The selection is left to the event dispatch thread, which also reads the objects: the
 * embedded engine lets only the thread that began a transaction read through it.
 */
class ObjectSelectThread extends Thread {
    private final ExtentObjectList list;

    private final int position;

    private final CollectionTable table;

    ObjectSelectThread(ExtentObjectList list, int position, CollectionTable table) {
        this.list = list;
        this.position = position;
        this.table = table;
        setDaemon(true);
    }

    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (position < list.getSize()) {
                    table.select(position);
                    table.fixedTable.scrollRectToVisible(
                            table.fixedTable.getCellRect(position, 0, true));
                }
            }
        });
    }
}
