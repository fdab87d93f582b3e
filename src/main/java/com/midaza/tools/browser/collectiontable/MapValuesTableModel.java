package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Table model showing the values of a list of map entries.
 */
public class MapValuesTableModel extends AbstractTableModel implements DBServiceRetriever
{
	/**
	 * Each element is a Map.Entry; getValueAt casts to it and shows only the value.
	 */
	private List mapEntries;
	private ClassMetaData genericClass;
	private DBServiceRetriever myDBServiceRetriever;

	/**
	 * Make a model with the elements contained in the map.
	 *
	 */
	public MapValuesTableModel(List mapEntries, ClassMetaData genericClass, DBServiceRetriever dbServiceRetriever)
	{
		this.mapEntries = mapEntries;
		this.genericClass = genericClass;
		this.myDBServiceRetriever = dbServiceRetriever;
	}

	/**
	 * Column 0 is the class, column 1 is the id, then one column per field. For example, 3 fields
	 * give 5 columns.
	 */
	public int getColumnCount()
	{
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
		// Field columns start at 2, so column 2 is field 0.
		return genericClass.getFieldMetaData(column - 2).getName();
	}

	public DBService getDBService()
	{
		return myDBServiceRetriever.getDBService();
	}

	public int getRowCount()
	{
		return mapEntries.size();
	}

	/**
	 * Get the object for the given row & column intersection.
	 *
	 */
	public Object getValueAt(int row, int column)
	{
		try
		{
			Object instance = ((Map.Entry) mapEntries.get(row)).getValue();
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
					// A row's value may have fewer fields than genericClass, or be no
					// GenericObject at all. Those cells show UNDEFINED instead of reading past its
					// fields.
					if ((instance instanceof GenericObject) &&
							(column - 2) < ((GenericObject) instance).getNumberOfFields())
					{
						value = ((GenericObject) instance).getField(column - 2);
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
