/*
 * Cut action that forwards to the current main component's cut(); it does nothing when no
 * component is current.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$24 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$24(final Main main)
	{
		this.main = main;
		putValue("Name", "Cut");
	}

	public void actionPerformed(ActionEvent e)
	{
		MainComponent comp = main.currentMainComponent();
		if(comp != null)
			comp.cut();
	}

	private final Main main;
}
