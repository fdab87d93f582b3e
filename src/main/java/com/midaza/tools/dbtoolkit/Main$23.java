/*
 * Copy action that forwards to the current main component's copy(); it does nothing when no
 * component is current.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$23 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$23(final Main main)
	{
		this.main = main;
		putValue("Name", "Copy");
	}

	public void actionPerformed(ActionEvent e)
	{
		MainComponent comp = main.currentMainComponent();
		if(comp != null)
			comp.copy();
	}

	private final Main main;
}
