/*
 * Adapts a List or other Collection into a GenericObjectList of a given class. A List is used
 * directly, while other collections are copied into an ArrayList in their iteration order.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayObjectList implements GenericObjectList
{
  private int lastPosition;
  private GenericObject lastObject;
  private List list;
  private ClassMetaData genericClass;

  public ArrayObjectList(Object arrayStuff, ClassMetaData genericClass) {
    this.genericClass = genericClass;
    if (arrayStuff instanceof List) {
      this.list = (List) arrayStuff;
    } else if (arrayStuff instanceof Collection) {
      this.list = new ArrayList((Collection) arrayStuff);
    } else if (arrayStuff.getClass().isArray()) {
      throw new IllegalArgumentException("Init from array of primitives not implemented.");
    } else {
      throw new IllegalArgumentException("Wrong argument: "+arrayStuff.getClass().getName());
    }
  }

  public ClassMetaData getGenericClass() {
    return genericClass;
  }

  public Object getObjectAt(int position) {
    return list.get(position);
  }

  public int getSize() {
    return list.size();
  }
}
