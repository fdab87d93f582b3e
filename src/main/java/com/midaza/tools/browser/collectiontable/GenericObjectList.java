/*
 * Row-indexed read access to objects, plus their generic class metadata.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.metadata.ClassMetaData;

public interface GenericObjectList
{
  ClassMetaData getGenericClass();
  Object getObjectAt(int row);
  int getSize();
}
