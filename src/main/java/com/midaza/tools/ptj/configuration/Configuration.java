package com.midaza.tools.ptj.configuration;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * The abstract base class for all configuration objects
 * that represent persistence capabilities metadata.
 * It allows for the client to listen to configuration changes.
 * Whether a change was made is reported by isModified().
 */
public abstract class Configuration
{
  private boolean modified = false;
  public static boolean DEBUG = System.getProperty("poet.debug.configuration") != null;
  public static boolean TRACE_EVENTS = System.getProperty("poet.debug.configuration.events") != null;

  Configuration()
  {
  }

  /**
   * Copy-on-write: add and remove install a new vector instead of changing the current one, so
   * fireConfChanged can iterate its local reference without locking.
   */
  private transient Vector configurationChangeListeners;

  protected void fireConfChanged(ConfigurationChangeEvent event)
  {
   if (TRACE_EVENTS)
     System.out.println(this.getClass().toString() + " firing ConfigurationChangeEvent for: " +
			  this.getName());
    // Marked modified before any listener runs, even when none is registered.
    this.modified = true;
    Vector listeners = this.configurationChangeListeners;
    if (listeners != null)
    {
      int size = listeners.size();
      for (int i = 0; i < size; i++) {
	((ConfigurationChangeListener) listeners.elementAt(i)).confChanged(event);
      }
    }
  }

  public abstract String getName();

  public boolean isModified() {
    return this.modified;
  }

  public synchronized void addConfigurationChangeListener(ConfigurationChangeListener confListener) {
    Vector vector = this.configurationChangeListeners != null
	    ? (Vector) this.configurationChangeListeners.clone() // may not be read when this operation is going on!
	    : new Vector(2);
    // A listener already present is ignored, and the field is replaced only when one is added.
    if (! vector.contains(confListener))
    {
      vector.addElement(confListener);
      this.configurationChangeListeners = vector;
    }
  }

  public synchronized void removeConfigurationChangeListener(ConfigurationChangeListener confListener) {
    Vector vector;
    if (this.configurationChangeListeners != null && this.configurationChangeListeners.contains(confListener))
    {
      (vector = (Vector) this.configurationChangeListeners.clone()).removeElement(confListener);
      this.configurationChangeListeners = vector;
    }
  }

  /**
   * Returns a new array one element longer with the same component type, since toArray cannot fit
   * the extra element into the passed array; a 2-element String[] gives a 3-element String[].
   */
  static final Object[] append(Object[] array, Object toBeAdded) {
    List list = new LinkedList(Arrays.asList(array));
    list.add(toBeAdded);
    return list.toArray(array);
  }

  /**
   * Re-fires a child's event from this configuration, marking it modified and passing the event on
   * with the child still as source.
   */
  protected ConfigurationChangeListener passUpConfigurationChangeListener =
  new ConfigurationChangeListener()
  {
      public void confChanged(ConfigurationChangeEvent ev)
      {
	Configuration.this.fireConfChanged(ev);
      }
  };

  public String toString() {
    return this.getClass().getName() + " '" + this.getName() + "'";
   }

  /**
   * Subclasses override this to report their settings to the visitor.
   */
  public void visit(ConfigurationVisitor visitor)
  {
  }
}
