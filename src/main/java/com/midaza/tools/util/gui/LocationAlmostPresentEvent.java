package com.midaza.tools.util.gui;

import java.util.EventObject;

/**
 * An event signalling that the user is typing a new location
 * into the location textfield of a LocationPanel.
 */
public class LocationAlmostPresentEvent extends EventObject {
  /**
   * Carries only the source panel, because the typed text has not yet become a location.
   */
  public LocationAlmostPresentEvent(Object source) {
    super(source);
  }
}
