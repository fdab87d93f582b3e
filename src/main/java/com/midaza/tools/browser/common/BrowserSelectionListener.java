/*
 * Callback interface notified through nodeSelected with a BrowserSelectionEvent.
 */
package com.midaza.tools.browser.common;

import java.util.EventListener;

public interface BrowserSelectionListener extends EventListener {

	public void nodeSelected(BrowserSelectionEvent ev);

}
