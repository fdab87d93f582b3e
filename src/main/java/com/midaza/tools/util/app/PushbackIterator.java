/*
 * A string cursor that can undo a read and count the items left.
 */
package com.midaza.tools.util.app;

public interface PushbackIterator {
  boolean hasNext();

  String next();

  void pushback();

  int remaining();
}
