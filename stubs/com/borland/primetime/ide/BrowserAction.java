/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: an action that runs on a browser, the active one when it
 * is fired as a Swing action.
 */
package com.borland.primetime.ide;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class BrowserAction extends AbstractAction
{
    public BrowserAction(String name, char mnemonic, String description, Icon icon)
    {
        super(name, icon);
        putValue(MNEMONIC_KEY, Integer.valueOf(mnemonic));
        putValue(SHORT_DESCRIPTION, description);
    }

    public abstract void actionPerformed(Browser browser);

    public void actionPerformed(ActionEvent e)
    {
        actionPerformed(Browser.getActiveBrowser());
    }
}
