/*
 * Callback interface whose removeItem method receives a RemoveEvent naming its source.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventListener;

public interface RemoveListener extends EventListener {

    public void removeItem(RemoveEvent e);

}
