/*
 * Supplies the JDO variants of the enhancer's builders through one shared instance: each make
 * method returns a new JDOPersistentAwareness, JDOPersistentBuilder or JDOSlotMethodBuilder.
 */
package com.midaza.tools.ptjx.enhance.builder.jdo;

import com.midaza.tools.ptjx.enhance.builder.PersistentAwareness;
import com.midaza.tools.ptjx.enhance.builder.PersistentBuilder;
import com.midaza.tools.ptjx.enhance.builder.SlotMethodBuilder;

public class AdapterFactory extends com.midaza.tools.ptjx.enhance.builder.AdapterFactory
{
  static AdapterFactory instance = new AdapterFactory();

  /**
   * Private so that the static instance is the only one.
   */
  private AdapterFactory()
  {
  }

  public static AdapterFactory getInstance()
  {
    return instance;
  }

  public PersistentAwareness makePersistentAwareness()
  {
    return new JDOPersistentAwareness();
  }

  public PersistentBuilder makePersistentBuilder()
  {
    return new JDOPersistentBuilder();
  }

  public SlotMethodBuilder makeSlotMethodBuilder()
  {
    return new JDOSlotMethodBuilder();
  }

}
