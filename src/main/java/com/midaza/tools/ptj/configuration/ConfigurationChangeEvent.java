package com.midaza.tools.ptj.configuration;

import java.util.EventObject;

public class ConfigurationChangeEvent extends EventObject
{
  private int type;
  
  /**
   * The three type constants have distinct values, so getType can tell them apart. The one-argument
   * constructor uses -1.
   */
  public final static int INDEXES = 0;
  public final static int DATABASES = 1;
  public final static int SCHEMATA = 2;
  
  /**
   * Creates a new <code>ConfigurationChangeEvent</code> object with type -1.
   */
  public ConfigurationChangeEvent(Object source)
  {
    this(source, -1);
  }
  
  /**
   * Creates a new <code>ConfigurationChangeEvent</code> object.
   */
  public ConfigurationChangeEvent(Object source, int type)
  {
    super(source);
    this.type = type;
  }
  
  /**
   * Gets the type attribute of the ConfigurationChangeEvent object.
   *
   * @return The type value
   */
  public int getType()
  {
    return type;
  }
}
