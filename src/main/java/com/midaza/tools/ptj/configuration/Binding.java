/*
 * Works like Backend: each named binding registers itself in a static map for lookup by name. Each
 * one also fetches the runtime binding of the same name when it is constructed, and getPtjBinding
 * returns it.
 */
package com.midaza.tools.ptj.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * This abstraction represents the possible
 * persistence access bindings, ODMG 2.0 and 3.0.
 */
public class Binding
{
  /**
   * This map must stay above the constants, because each constructor puts itself into it while the
   * class is being initialized.
   */
  private static Map stringToType = new HashMap();
  public final static Binding ODMG30 = new Binding("odmg30");
  public final static Binding ODMG20 = new Binding("odmg20");
  private com.midaza.rt.util.binding.Binding binding;

  private String name;

  private Binding(String name) {
    this.name = name;
    stringToType.put(name, this);
    // The runtime binding is looked up only once, by the same name string, while this class is
    // initialized.
    this.binding = com.midaza.rt.util.binding.Binding.get(name);
  }

  /**
   * @return The runtime binding corresponding to this configuration binding.
   */
  public com.midaza.rt.util.binding.Binding getPtjBinding()
  {
    return this.binding;
  }

  public String toString() {
   return name;
  }

  public static Binding get(String name) throws NonExistingException {
    Binding c = (Binding) stringToType.get(name);
    if (c == null)
      throw new NonExistingException(name);
    return c;
  }

  public static String[] getBindingTags() {
    // The tags follow hash iteration order, not declaration order.
    return (String[]) stringToType.keySet().toArray(new String[0]);
  }

  @SuppressWarnings("serial")
public static class NonExistingException extends Exception {
     NonExistingException(String name)
     {
        super(name + " is not recognized as a binding");
     }
  }

}
