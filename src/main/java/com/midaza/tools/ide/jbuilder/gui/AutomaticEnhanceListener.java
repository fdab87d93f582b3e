/*
 * Callback interface for receivers of AutomaticEnhanceEvent notifications.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.util.EventListener;

public interface AutomaticEnhanceListener extends EventListener {
	public void dataChanged(AutomaticEnhanceEvent event);
}
