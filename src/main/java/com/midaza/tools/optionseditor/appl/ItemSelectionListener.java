package com.midaza.tools.optionseditor.appl;

import java.util.EventListener;

/**
 * Listener for selection of databases/schema objects.
 */
public interface ItemSelectionListener extends EventListener {

  /**
   * Handles events indicating that the user has selected an item.
   */
  public void itemSelected(ItemSelectionEvent evt);

}
