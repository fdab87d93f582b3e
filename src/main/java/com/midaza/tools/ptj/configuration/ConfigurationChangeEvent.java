package com.midaza.tools.ptj.configuration;

import java.util.EventObject;

public class ConfigurationChangeEvent extends EventObject
{
  private int type;
  
  /**
   * All three type constants equal 0, so getType cannot tell them apart. The one-argument
   * constructor uses -1.
   */
  public final static int INDEXES = 0;
  public final static int DATABASES = 0;
  public final static int SCHEMATA = 0;
  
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
