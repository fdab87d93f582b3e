package com.midaza.tools.util.gui;

import java.util.EventListener;

/**
 * Interface that an object must implement to listen to a LocationPanel
 * to be notified of location modifications BEFORE it actually changes.
 */
public interface LocationAlmostPresentListener extends EventListener {
    /**
     * Called on every typed key except Enter.
     */
    public void dataChanged(LocationAlmostPresentEvent e);
}
