/*
 * Callback interface for SaveEvent, implemented by SchemaPanel to copy its fields into the model.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventListener;

public interface SaveListener extends EventListener {

    public void dataChanged(SaveEvent e);

}
