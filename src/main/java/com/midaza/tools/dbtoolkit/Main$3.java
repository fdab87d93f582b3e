/*
 * Focus manager that turns Ctrl+Tab and Ctrl+Shift+Tab presses into switching to the next and
 * previous windows, then focuses the newly current component.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.DefaultFocusManager;

final class Main$3 extends DefaultFocusManager
{

	Main$3(final Main main)
	{
		this.main = main;
	}

	public void processKeyEvent(Component comp, KeyEvent e)
	{
		// Key code 9 is VK_TAB and id 401 is KEY_PRESSED, so key releases and typed events pass
		// straight through.
		if(e.getKeyCode() == 9 && e.getID() == 401)
		{
			// Modifiers must equal exactly 2 (CTRL_MASK) or 3 (CTRL_MASK plus SHIFT_MASK); with
			// any other modifier added, the key goes to normal traversal.
			if(e.getModifiers() == 2)
			{
				main.nextWindowAction.actionPerformed(new ActionEvent(this, 1001, null));
				main.currentMain.requestDefaultFocus();
				// Consuming the event stops the default focus traversal from also acting on this
				// Tab.
				e.consume();
				return;
			}
			if(e.getModifiers() == 3)
			{
				main.previousWindowAction.actionPerformed(new ActionEvent(this, 1001, null));
				main.currentMain.requestDefaultFocus();
				e.consume();
				return;
			}
		}
		super.processKeyEvent(comp, e);
	}

	private final Main main;
}
