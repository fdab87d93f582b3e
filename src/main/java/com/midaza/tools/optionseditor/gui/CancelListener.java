/*
 * Listener interface whose single method dataChanged receives a CancelEvent.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventListener;

public interface CancelListener extends EventListener {

    public void dataChanged(CancelEvent evt);

} // CancelListener
