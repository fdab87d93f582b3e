package com.midaza.tools.browser.objecttable;

import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.common.ClassInfo;

import java.awt.Color;
import java.awt.Component;

import javax.jdo.PersistenceManager;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A Swing implementation of TableCellRenderer interface to display object values in
 * ObjectTables.
 */
public class ObjectTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Highlight modes. Any value other than 0 or 1 behaves like PRIMARY_HIGHLIGHT.
     */
    public static final int NO_HIGHLIGHT = 0;
    public static final int ALTERNATE_HIGHLIGHT = 1;
    public static final int PRIMARY_HIGHLIGHT = 2;

    private int highLightMode;
    private Color normalColor, highLightColor;

    /**
     * Typically, create a new renderer using the PRIMARY_HIGHLIGHT mode
     * to group together blocks of field values from the same class.  
     * Same as ObjectTableCellRenderer(PRIMARY_HIGHLIGHT).
     */
    public ObjectTableCellRenderer() {
        this(PRIMARY_HIGHLIGHT);
    }
    
    /**
     * Create a new renderer using a highlight mode of either
     * NO_HIGHLIGHT, ALTERNATE_HIGHLIGHT, or PRIMARY_HIGHLIGHT
     */
    public ObjectTableCellRenderer(int highlightMode) {
        super();
        this.highLightMode = highlightMode;
        normalColor = UIManager.getColor("Table.background");
        // Requires the look and feel to define "Table.background". The highlight is a darker shade
        // of it.
        highLightColor = normalColor.darker();
    }

    /**
     * The form the table calls: formats with the persistence manager of the ObjectTable that
     * holds the table.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean isFocused, int row, int col) {
        ObjectTable objectTable = (ObjectTable)SwingUtilities.getAncestorOfClass(ObjectTable.class, table);
        return getTableCellRendererComponent(table, value, isSelected, isFocused, row, col,
                objectTable.getDBService().getPersistenceManager());
    }

    /**
     * Returns the Component (a JLabel) that should display the cell value.
     * @param table the associated Swing table component
     * @param value the cell value to be displayed
     * @param isSelected true if the cell is to be selected
     * @param isFocused true if the cell is to have the focus
     * @param row the cell row in the associated table
     * @param col the cell column in the associated table
     * @param pm the persistence manager used to format the value
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean isFocused, int row, int col, javax.jdo.PersistenceManager pm) {
        // Selected cells keep the selection colour, so the background is only set for unselected
        // rows.
        if (!isSelected) {
            // Assumes the table's model is an ObjectTableModel, and that row numbers index the
            // field infos directly.
            ClassInfo ci = ClassInfo.getClassInfo(((ObjectTableModel)table.getModel()).getGenericObject());
            ClassInfo.FieldInfo fieldInfos[] = ci.getFieldInfos();
            switch (highLightMode) {
                case NO_HIGHLIGHT:
                    break;
                case ALTERNATE_HIGHLIGHT:
                    // Darkens even depths. Depths 0,0,1,2 give dark, dark, light, dark.
                    highLight(fieldInfos[row].getDepth() % 2 == 0);
                    break;
                case PRIMARY_HIGHLIGHT:
                default:
                    // Darkens the first row of each run of equal depth. Depths 0,0,1,1 highlight
                    // rows 0 and 2. The row == 0 test keeps row - 1 from going negative.
                    highLight(row == 0 || fieldInfos[row].getDepth() != fieldInfos[row - 1].getDepth());
                    break;
            }
        }
	// The value is formatted first, so the label shows the formatted text rather than the raw
	// object.
	Object format = CellFormatter.get().formatValue(value, pm);
        return super.getTableCellRendererComponent(table, format, isSelected, isFocused, row, col);
    }

    /**
     * Refreshes the highlight colours from the current look and feel.
     */
    public void updateUI() {
        super.updateUI();
        // Recomputed here because a look-and-feel change can alter the table background.
        normalColor = UIManager.getColor("Table.background");
        highLightColor = normalColor.darker();
    }

    private void highLight(boolean b) {
        setBackground(b ? highLightColor : normalColor);
    }
}
