/*
 * Swing action labelled Save that commits the browser's database service, then disables itself and
 * the browser's commit and abort actions and clears its pending-changes flag.
 */
package com.midaza.tools.browser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

final class SaveAction extends AbstractAction
{
    private final Browser browser;

    SaveAction(Browser browser)
    {
        super();
        this.browser = browser;
        putValue(Action.NAME, "Save");
        // Stays disabled until the browser receives a database change event.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent evt)
    {
        browser.getDBService().commit();
        setEnabled(false);
        browser.commitAction.setEnabled(false);
        browser.abortAction.setEnabled(false);
        browser.shouldSave = false;
    }
}
