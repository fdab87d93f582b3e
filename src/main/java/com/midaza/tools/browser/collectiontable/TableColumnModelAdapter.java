/*
 * Supplies empty bodies for all five callbacks of the Swing column model listener interface; the
 * class is abstract although no method is, so only a subclass can be created.
 */
package com.midaza.tools.browser.collectiontable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * A TableColumnModelListener that ignores every event; subclasses override the ones they need.
 */
public abstract class TableColumnModelAdapter implements TableColumnModelListener {
    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    /**
     * Swing's default column model also fires this when a column's width changes, not only when
     * the margin changes.
     */
    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }
}
