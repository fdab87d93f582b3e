package com.midaza.tools.customization.gui;

import java.util.EventObject;

/**
 * This event is thrown when one or more fields in a dialog are
 * changed and the dialog is in a new legal or illegal state
 */
public class StateChangedEvent extends EventObject {
  private int state;

  /**
   * The meaning of the state value is up to the sender; it is stored unchanged.
   */
  public StateChangedEvent(Object source, int state) {
    super( source );
    this.state = state;
  }

  /**
   * Return the new state of the Dialog.
   */
  public int getState() {
    return state;
  }

}
