package com.midaza.tools.browser.collectiontable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

/**
 * Header renderer for columns without an index: the header's colours and font and the look and
 * feel's header cell border.
 */
class PlainHeaderRenderer extends BlankHeaderRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        if (table != null && table.getTableHeader() != null) {
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return super.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
    }
}
