/*
 * Table model over a GenericObjectList: column 0 shows the class, column 1 the ID, then one column
 * per field of the list's generic class. Every cell is computed on request from the object at that
 * row. Runtime errors are printed and returned as the cell value, so one bad object shows an error
 * in its cell instead of breaking the table.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;

import javax.jdo.JDOUserException;
import javax.swing.table.AbstractTableModel;

public class ObjectListTableModel extends AbstractTableModel implements DBServiceRetriever
{
	/**
	 * Same header text as getColumnName returns for column 1.
	 */
	public static final String ID_COLUMN_NAME = " - ID - ";
	public static final String ID_VALUE_COLUMN_NAME = " - ID / VALUE - ";
	private GenericObjectList backingList;
	private DBServiceRetriever myDBServiceRetriever;

	public ObjectListTableModel(GenericObjectList genericObjectList, DBServiceRetriever dbServiceRetriever)
	{
		backingList = genericObjectList;
		this.myDBServiceRetriever = dbServiceRetriever;
	}

	public int getColumnCount()
	{
		ClassMetaData genericClass = backingList.getGenericClass();
		// the class might be unknown at this time
		if (genericClass == null)
		{
			// With zero columns the table never asks getColumnName for field names while the class
			// is still missing.
			return 0;
		}
		// +2 for class-name and id
		return genericClass.getNumberOfFields() + 2;
	}

	public String getColumnName(int column)
	{
		switch (column)
		{
			case 0:
				return " - Class - ";

			case 1:
				return " - ID - ";
		}
		// Column 2 maps to field 0, so column 5 shows field 3.
		return backingList.getGenericClass().getFieldMetaData(column - 2).getName();
	}

	public DBService getDBService()
	{
		return myDBServiceRetriever.getDBService();
	}

	public int getRowCount()
	{
		return backingList.getSize();
	}

	/**
	 * Get the object for the given row & column intersection.
	 *
	 */
	public Object getValueAt(int row, int column)
	{
		try
		{
			Object instance = backingList.getObjectAt(row);
			Object value;
			switch (column)
			{
				case 0:
					if (instance == null)
					{
						value = "";
					}
					else
					{
						value = DBService.getGenericClass(instance, getDBService().getPersistenceManager());
						// the instance is no GenericObject ?
						if (value == null)
						{
							// use the Java classname
							value = instance.getClass();
						}
					}
					break;
				case 1:
					// A null instance is also passed to getObjectId; if that yields null, the cell
					// shows null.
					value = DBService.getObjectId(instance, getDBService().getPersistenceManager());
					if (value == null)
					{
						// instance might be a database id anyway
						value = instance;
					}
					break;

				default:
					if (instance == null)
					{
						return null;
					}
					// Checked against the object's own field count, because an object can have
					// fewer fields than the list's class; the missing columns show " - UNDEFINED -
					// ".
					if ((instance instanceof GenericObject) &&
							(column - 2) < ((GenericObject) instance).getNumberOfFields())
					{
						try
						{
							value = ((GenericObject) instance).getField(column - 2);
						}
						catch (JDOUserException ex)
						{
							// A failing field read shows the exception's message in the cell
							// instead of reaching the outer handler.
							value = ex.getMessage();
						}
					}
					else
					{
						value = " - UNDEFINED - ";
					}
			}
			return value;
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
			return ex;
		}
	}
}
