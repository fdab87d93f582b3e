package com.midaza.tools.browser.objecttable;

import com.midaza.tools.browser.CellFormatter;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits a field value of an object table as text. The text starts as the value in the form that
 * the database service parses back when the edit is stored (dates in the display pattern,
 * references as object ids).
 */
public class ObjectTableCellEditor extends DefaultCellEditor {

    private final ObjectTable objectTable;

    public ObjectTableCellEditor(JTextField textField, ObjectTable objectTable) {
        super(textField);
        this.objectTable = objectTable;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        String text = CellFormatter.get().formatValueEditable(value,
                objectTable.getDBService().getPersistenceManager());
        return super.getTableCellEditorComponent(table, text, isSelected, row, column);
    }
}
