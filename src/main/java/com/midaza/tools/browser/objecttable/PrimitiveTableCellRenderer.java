/*
 * Renders ArrayTable cells as right-aligned text, drawing cells that hold
 * ArrayTableModel.INVALID_FIELD blank on a darker background.
 */
package com.midaza.tools.browser.objecttable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A Swing implementation of TableCellRenderer interface to display primitive values in
 * ArrayTables.
 */
public class PrimitiveTableCellRenderer extends DefaultTableCellRenderer {

    public PrimitiveTableCellRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean isFocused, int row, int col) {
        setHorizontalTextPosition(SwingConstants.RIGHT);

        String val;
        // Compared by identity: only the INVALID_FIELD object itself counts as an empty slot.
        if (value == ArrayTableModel.INVALID_FIELD) {
            val = "";
            setBackground(UIManager.getColor("Table.background").darker());
        } else {
            val = String.valueOf(value);
            // The background is set on both branches because one renderer component is reused for
            // every cell, so a darker colour would otherwise carry over.
            setBackground(UIManager.getColor("Table.background"));     
        }
        return super.getTableCellRendererComponent(table, val, isSelected, isFocused, row, col);	
    }
}
