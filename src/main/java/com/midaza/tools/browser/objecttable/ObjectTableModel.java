package com.midaza.tools.browser.objecttable;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.MetaData;
import com.midaza.tools.browser.Browser;
import com.midaza.tools.browser.common.DBService;

import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table model listing the fields of a GenericObject.
 */
public class ObjectTableModel extends AbstractTableModel implements TableModel {

    private GenericObject genericObject;

    private int highLightMode;

    private DBService dbService;

    private ObjectTable table;

    /**
     * Creates a new Object Table model.
     * @param table the table showing this model, used as parent for error dialogs.
     * @param genericObject the GenericObject to be displayed.
     * @param dbService the database service used to write field values.
     */
    public ObjectTableModel(ObjectTable table, GenericObject genericObject, DBService dbService) {
        this.table = table;
        this.genericObject = genericObject;
        this.dbService = dbService;
    }

    /**
     *	Contains "Name" and "Value"
     */
    public int getColumnCount() {
        return 2;
    }

    /**
     *	Returns "Name" or "Value"
     */
    public String getColumnName(int column) {
        // Every column other than 0 is named "Value".
        return column == 0 ? "Name" : "Value";
    }

    /**
     * Returns the GenericObject represented by this table model.
     * @return GenericObject the generic object represented by this table model.
     */
    public GenericObject getGenericObject() {
        return genericObject;
    }

    /**
     *	Returns number of fields in GenericObject
     */
    public int getRowCount() {
        // One row per field of the object's database class; the row number is used as the field
        // index.
        return genericObject.getDatabaseClass().getNumberOfFields();
    }

    /**
     *	Returns name of field and field value.
     */
    public Object getValueAt(int row, int col) {
        if (col == 0) {
            MetaData md = genericObject.getDatabaseClass().getFieldMetaData(row);
            if (md != null) {
                return md.getName();
            } else {
                // A field without metadata gets a null name.
                return null;
            }
        } else {
            Object value;
            try {
                value = genericObject.getField(row);
            } catch (RuntimeException e) {
                // A failing field read returns the exception as the cell value, so the error shows
                // in that row and the other rows still display.
                value = e;
            }
            return value;
        }
    }

    /**
     * Determines if a cell is editable.
     */
    public boolean isCellEditable(int row, int col) {
        if (!Browser.WRITE_SUPPORT)
            return false;

        if (col == 0) {
            return false;
        }

        // Collections and arrays are not editable
        Object value = genericObject.getField(row);
        // A null field is editable, since its type cannot be told from the value.
        if (value == null) {
            return true;
        }

        Class fieldType = value.getClass();
        // Collections and arrays, empty or not, are never editable.
        if (value instanceof Collection || fieldType.isArray()) {
            return false;
        }
        return true;
    }

    /**
     * Sets new value to database.
     */
    public void setValueAt(Object value, int row, int col) {
        try {
            // Editors must supply a String, or the cast throws. Only IllegalArgumentException is
            // reported in a dialog; other exceptions propagate.
            dbService.setField(genericObject, row, (String)value);
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(table, 
            	"Error: Cannot set value.\n" + e.getMessage(), 
                        "FastObjects Error", 
                        JOptionPane.ERROR_MESSAGE);
        }
    }
}
