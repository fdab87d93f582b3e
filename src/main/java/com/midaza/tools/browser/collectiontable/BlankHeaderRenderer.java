package com.midaza.tools.browser.collectiontable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Header renderer that shows the header text alone, with no border. It also works without a table
 * (table null), as the header size-to-fit listener measures the text that way.
 */
class BlankHeaderRenderer extends DefaultTableCellRenderer {
    BlankHeaderRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        setText(value == null ? "" : value.toString());
        return this;
    }
}
