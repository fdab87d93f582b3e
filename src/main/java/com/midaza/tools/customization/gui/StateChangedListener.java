package com.midaza.tools.customization.gui;

import java.util.EventListener;

/**
 * A Panel or Dialog that wishes to send an event when some of it's
 * state changes should use this to register listeners
 */
public interface StateChangedListener extends EventListener {
  /**
   * The data in the panel or dialog has changed it is now in the new state described
   * in the event
   */
  public void dataChanged( StateChangedEvent e );
}
