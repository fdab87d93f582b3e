/*
 * Closes the tab at the index fixed at construction. If its component wants saving, the user
 * chooses first; then the tab is removed, the component unregistered and shut down, and its
 * closing announced.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class Main$12
	implements ActionListener
{

	Main$12(final int idx, final Main.TabbedPaneMouseListener listener)
	{
		index = idx;
		mouseListener = listener;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object choice;
		MainComponent mc = (MainComponent)mouseListener.main.tabbedPane.getComponentAt(index);
		if(mc.shouldSave())
		{
			choice = mouseListener.main.saveChoice(mc);
			// The choice is compared by identity with saveOptions: element 2 cancels the whole
			// close, element 0 saves first, and anything else discards.
			if(choice == mouseListener.main.saveOptions[2])
				return;
			if(choice == mouseListener.main.saveOptions[0])
				mc.save();
		}
		mouseListener.main.tabbedPane.removeTabAt(index);
		mouseListener.main.removeMainComponent(mc);
		mc.shutdown();
		mouseListener.main.fireMcClosed(mc);
	}

	private final int index;
	private final Main.TabbedPaneMouseListener mouseListener;
}
