/*
 * Shows a chosen subset or ordering of another model's columns: column i here reads column
 * passedColumns[i] of the backing model, and rows pass through unchanged.
 */
package com.midaza.tools.browser.collectiontable;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class ColumnFilterTableModel extends AbstractTableModel
{
  TableModel backingModel;
  /**
   * For example, {2, 0} shows backing column 2 first and backing column 0 second.
   */
  int[] passedColumns;

  public ColumnFilterTableModel(TableModel backingModel, int[] passedColumns) {
    this.backingModel = backingModel;
    this.passedColumns = passedColumns;
  }

  public int getColumnCount() {
    return passedColumns.length;
  }

  public String getColumnName(int col) {
    return backingModel.getColumnName(passedColumns[col]);
  }

  public int getRowCount() {
    return backingModel.getRowCount();
  }

  public Object getValueAt(int row, int col) {
    return backingModel.getValueAt(row, passedColumns[col]);
  }
}
