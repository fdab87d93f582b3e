/*
 * Keeps a fixed set of named backend instances in a static map, so that a name can be turned back
 * into its shared instance or rejected with a checked exception.
 */
package com.midaza.tools.ptj.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * This abstraction represents the possible
 * backends: poet, navajo or dump.
 */
public class Backend
{
  /**
   * This map must stay declared above the constants: each constructor registers itself here during
   * static initialization, and the put would fail on a null map.
   */
  private static Map stringToType = new HashMap();
  public final static Backend POET = new Backend("poet");
  public final static Backend NAVAJO = new Backend("navajo");
  public final static Backend DUMP = new Backend("dump");

  private String name;

  private Backend(String s) {
    this.name = s;
    stringToType.put(s, this);
  }

  public String toString() {
   return name;
  }

  public static Backend get(String name) throws NonExistingException {
    Backend c = (Backend) stringToType.get(name);
    if (c == null)
      throw new NonExistingException(name);
    return c;
  }

  public static String[] getBackendTags() {
    // The tags come out in hash order, not in declaration order.
    return (String[]) stringToType.keySet().toArray(new String[0]);
  }

  @SuppressWarnings("serial")
public static class NonExistingException extends Exception {
     NonExistingException(String name)
     {
        super(name + " is not recognized as a backend");
     }
  }

}
