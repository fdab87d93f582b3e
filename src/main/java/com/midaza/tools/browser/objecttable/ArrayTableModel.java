package com.midaza.tools.browser.objecttable;

import java.lang.reflect.Array;

import javax.swing.table.AbstractTableModel;

/**
 * Shows the elements of an array as a grid, row by row, with up to COLUMNS elements in a row.
 * The cells after the last element hold INVALID_FIELD.
 */
public class ArrayTableModel extends AbstractTableModel {

    /**
     * Marks a grid cell that holds no element.
     */
    public static final Object INVALID_FIELD = new Object();

    private static final int COLUMNS = 10;

    private final Object array;

    private final int length;

    public ArrayTableModel(Object array) {
        this.array = array;
        length = array == null ? 0 : Array.getLength(array);
    }

    public int getColumnCount() {
        return Math.max(1, Math.min(length, COLUMNS));
    }

    public int getRowCount() {
        return (length + getColumnCount() - 1) / getColumnCount();
    }

    public Object getValueAt(int row, int column) {
        int i = row * getColumnCount() + column;
        return i < length ? Array.get(array, i) : INVALID_FIELD;
    }
}
