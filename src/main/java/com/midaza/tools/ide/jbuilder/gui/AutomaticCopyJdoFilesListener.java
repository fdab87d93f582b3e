/*
 * Callback interface for receivers of AutomaticCopyJdoFilesEvent notifications.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.util.EventListener;

public interface AutomaticCopyJdoFilesListener extends EventListener {
	public void dataChanged(AutomaticCopyJdoFilesEvent event);
}
