package com.midaza.tools.util.gui;

import java.util.EventListener;

/**
 * Interface that an object must implement to listen to a LocationPanel
 * to be notified of location modifications AFTER it actually changes.
 */
public interface LocationPresentListener extends EventListener {
    /**
     * Called after the location has been taken over, even when it is null.
     */
    public void dataChanged( LocationPresentEvent event);
}
