/*
 * Wraps another TableModel and puts a name column from namesList in front of it. Column n > 0 maps
 * to backing column n - 1, and row i pairs names entry i with backing row i.
 */
package com.midaza.tools.browser.collectiontable;

import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class RootsTableModel extends AbstractTableModel
{
	List namesList;
	TableModel backingModel;

	public RootsTableModel(List namesList, TableModel backingModel)
	{
		super();
		this.namesList = namesList;
		this.backingModel = backingModel;
	}

	public int getColumnCount()
	{
		return backingModel.getColumnCount() + 1;
	}

	public String getColumnName(int column)
	{
		if (column == 0)
		{
			return " - Name - ";
		}
		else
		{
			return backingModel.getColumnName(column - 1);
		}
	}

	public int getRowCount()
	{
		// The row count comes from the names list alone, so the backing model needs at least as
		// many rows.
		return namesList.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (columnIndex == 0)
		{
			return namesList.get(rowIndex);
		}
		else
		{
			return backingModel.getValueAt(rowIndex, columnIndex - 1);
		}
	}
}
