/*
 * Callback interface for receivers of AutomaticRegistrationEvent notifications.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.util.EventListener;

public interface AutomaticRegistrationListener extends EventListener {
	public void dataChanged(AutomaticRegistrationEvent event);
}
