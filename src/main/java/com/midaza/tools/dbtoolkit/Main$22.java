/*
 * Mirror of the next-window action, stepping backwards through the desktop frames or the tabs; it
 * is created disabled.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.browser.LayoutOptions;

import java.awt.event.ActionEvent;

final class Main$22 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$22(final Main main)
	{
		this.main = main;
		putValue("Name", "Previous Window");
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		if(main.layoutMode.equals(LayoutOptions.FLOATING_LAYOUT))
		{
			main.desktop.previousFrameToFront();
		} else
		{
			MainComponent sel = main.currentMainComponent();
			int idx = main.tabbedPane.indexOfComponent(sel);
			// Index 0, or -1 when the current component is not found, wraps to the last tab: with
			// 3 tabs it selects 2.
			idx = idx <= 0 ? main.tabbedPane.getTabCount() - 1 : idx - 1;
			main.tabbedPane.setSelectedIndex(idx);
		}
	}

	private final Main main;
}
