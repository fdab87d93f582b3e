package com.midaza.tools.optionseditor.gui;

import java.util.EventListener;

/**
 * When apply is pressed
 */
public interface ApplyListener extends EventListener {

    /**
     * Called once Apply was pressed; evt names the reporter.
     */
    public void dataChanged(ApplyEvent evt);

} // ApplyListener
