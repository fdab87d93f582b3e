/*
 * Paste action that forwards to the current main component's paste(); it does nothing when no
 * component is current.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$25 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$25(final Main main)
	{
		this.main = main;
		putValue("Name", "Paste");
	}

	public void actionPerformed(ActionEvent e)
	{
		MainComponent comp = main.currentMainComponent();
		if(comp != null)
			comp.paste();
	}

	private final Main main;
}
