/*
 * Shared numeric codes for key and data types, index attribute bits, special key bounds and area
 * selectors.
 */
package com.midaza.rt.backend.navajo.index;

public interface IndexConstants
{
  public static final int TYPE_DOUBLE = 3;
  public static final int TYPE_INT    = 7;
  public static final int TYPE_INTx2  = 77; // 2 ints in 1 key
  public static final int TYPE_STRING = 11;
  public static final int TYPE_LONG   = 26;
  public static final int ATTRIBUTES_NO_DATA = 1;
  /**
   * The attribute values are distinct powers of two, so several can be OR'ed into one int.
   */
  public static final int ATTRIBUTES_UNIQUE  = 2;
  public static final int ATTRIBUTES_SET     = 4;
  public static final BTKeySpecial ANY   = BTKeySpecial.ANY;
  public static final BTKeySpecial START = BTKeySpecial.START;
  public static final BTKeySpecial END   = BTKeySpecial.END;
  public static final int AREA_WHOLE  = 0;
  public static final int AREA_KEYS   = 1;
  public static final int AREA_VALUES = 2;
}
