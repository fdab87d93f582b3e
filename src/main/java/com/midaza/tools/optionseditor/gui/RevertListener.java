/*
 * Callback interface whose dataChanged method receives a RevertEvent naming its source.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventListener;

public interface RevertListener extends EventListener {

    public void dataChanged(RevertEvent e);

}
