/*
 * Callback that receives AllowedControlsEvents from a customizer panel.
 */
package com.midaza.tools.customization.gui;

import java.util.EventListener;

public interface AllowedControlsListener extends EventListener{
    public abstract void dataChanged( AllowedControlsEvent e );
}
