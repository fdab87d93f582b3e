/*
 * Callback that receives the ControlEvents fired by the sequence panel.
 */
package com.midaza.tools.customization.gui;

import java.util.EventListener;

public interface ControlListener extends EventListener {
    public abstract void dataChanged( ControlEvent e );
}
