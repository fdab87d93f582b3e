/*
 * Callback through which DBService delivers change events to its registered listeners.
 */
package com.midaza.tools.browser.common;

import java.util.EventListener;

public interface DatabaseChangeListener extends EventListener
{
    public void databaseChange(DatabaseChangeEvent event);

}
