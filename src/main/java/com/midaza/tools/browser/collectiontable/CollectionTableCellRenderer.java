/*
 * Renders each collection-table cell as text that CellFormatter produces from the value and the
 * current persistence manager, and keeps a tool tip for the same value. getToolTipText uses the
 * table and column saved by the last render call to decide whether that tip is shown.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class CollectionTableCellRenderer extends DefaultTableCellRenderer implements DBServiceRetriever
{
  private JTable table;
  private int column;
  private String myToolTip;

  private DBServiceRetriever myDBServiceRetriever;

  public CollectionTableCellRenderer(DBServiceRetriever myRetriever) {
    myDBServiceRetriever = myRetriever;
  }

  public DBService getDBService() {
    return myDBServiceRetriever.getDBService();
  }

  public Component getTableCellRendererComponent(
    JTable table, Object value,
    boolean isSelected, boolean hasFocus,
    int row, int column) {
    // Saved for getToolTipText, which takes no table or column, so the tip check refers to the
    // most recently rendered cell.
    this.table = table;
    this.column = column;
    String text = CellFormatter.get().formatValue(value, getDBService().getPersistenceManager());
    myToolTip = CellFormatter.get().formatToolTip(value, getDBService().getPersistenceManager());

    return super.getTableCellRendererComponent(table, text,
                                               isSelected, hasFocus,
                                               row, column);
  }

  public String getToolTipText() {
    //we don't return a tooltip if the text and tooltip are equal and
    //the cell is already big enough to display the text
    TableColumn col = table.getColumnModel().getColumn(column);
    String cellValue = getText();

    // The tip is dropped only when the column is at least as wide as the rendered text needs and
    // the tip repeats the text exactly.
    if (col.getWidth() >= this.getPreferredSize().width &&
      cellValue.equals(myToolTip)) {
      return null;
    } else {
      return myToolTip;
    }
  }
}
