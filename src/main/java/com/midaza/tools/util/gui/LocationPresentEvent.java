package com.midaza.tools.util.gui;

import java.io.File;
import java.util.EventObject;

/**
 * An event signalling that a location has been entered or chosen
 * in a LocationPanel.
 */
public class LocationPresentEvent extends EventObject {
  private File location;

  /**
   * The location is null when the text field held no location.
   */
  public LocationPresentEvent(Object source, File location) {
    super(source);
    this.location = location;
  }

  /**
   * Returns the physical file associated with this location
   */
  public File getLocation() { return location; }
}
