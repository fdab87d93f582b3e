/*
 * Brings the next window forward, through the desktop in floating layout or otherwise by moving to
 * the next tab; it is created disabled.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.browser.LayoutOptions;

import java.awt.event.ActionEvent;

final class Main$21 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$21(final Main main)
	{
		this.main = main;
		putValue("Name", "Next Window");
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		if(main.layoutMode.equals(LayoutOptions.FLOATING_LAYOUT))
		{
			main.desktop.nextFrameToFront();
		} else
		{
			MainComponent sel = main.currentMainComponent();
			int idx = main.tabbedPane.indexOfComponent(sel);
			// Wraps around to the first tab: with 3 tabs, index 2 becomes (2+1)%3 = 0; at least
			// one tab must exist.
			idx = (idx + 1) % main.tabbedPane.getTabCount();
			main.tabbedPane.setSelectedIndex(idx);
		}
	}

	private final Main main;
}
