/*
 * Table model over a list of map entries that shows only their keys: column 0 is the key's class,
 * column 1 its object id, and each later column one field of the given generic class.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class MapKeysTableModel extends AbstractTableModel implements DBServiceRetriever
{
  private List mapEntries;
  private ClassMetaData genericClass;
  private DBServiceRetriever myDBServiceRetriever;

  public MapKeysTableModel(List mapEntries, ClassMetaData genericClass, DBServiceRetriever myRetriever) {
    this.mapEntries = mapEntries;
    this.genericClass = genericClass;
    myDBServiceRetriever = myRetriever;
  }

  public int getColumnCount() {
    // Two fixed columns come before the fields, so field n appears at column n+2.
    return genericClass.getNumberOfFields() + 2;
  }

  public String getColumnName(int column) {
    switch (column) {
      case 0:
        return " - Class - ";
      case 1:
        return " - ID - ";
      default:
        return genericClass.getFieldMetaData(column-2).getName();
    }
  }

  public DBService getDBService() {
    return myDBServiceRetriever.getDBService();
  }

  public int getRowCount() {
    return mapEntries.size();
  }

  public Object getValueAt(int row, int column) {
    try {
      Map.Entry e = (Map.Entry) mapEntries.get(row);
      Object key = e.getKey();
      switch (column) {
        case 0:
          if (key == null) {
            return "";
          } else {
            // Falls back to the key's Java class when no generic class is found; column 1 likewise
            // falls back to the key itself when it has no object id.
            Object cls = DBService.getGenericClass(key, getDBService().getPersistenceManager());
            return (cls == null) ? key.getClass() : cls;
          }
        case 1:
          Object obj = DBService.getObjectId(key, getDBService().getPersistenceManager());
          return (obj == null) ? key : obj;
        default:
          if (key == null) {
            return null;
          } else if (key instanceof GenericObject) {
            // Keys with fewer fields than the column needs, and keys that are not GenericObjects,
            // show " - UNDEFINED - ".
            if ((column - 2) < ((GenericObject) key).getNumberOfFields()) {
              return ((GenericObject) key).getField((column - 2));
            } else {
              return " - UNDEFINED - ";
            }
          } else {
            return " - UNDEFINED - ";
          }
      }
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      return ex;
    }
  }
}
