/*
 * Table model with Item and Detail columns that starts empty; rows are appended as pairs, and no
 * cell can be edited.
 */
package com.midaza.tools.customization.gui;

import javax.swing.table.DefaultTableModel;

public class ResultsTableModel extends DefaultTableModel {
  public ResultsTableModel()
  {
    super( new String[] {"Item", "Detail"}, 0 );
  }
  public void addItemAndDetail(Object ts, Object ms) {
     addRow( new Object[] { ts, ms } );
  }
  public boolean isCellEditable(int row, int column) { return false; }
}
