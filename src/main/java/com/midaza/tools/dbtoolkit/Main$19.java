/*
 * Cascade Windows action that forwards to the desktop; it is created disabled, so it has no effect
 * until something enables it.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$19 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$19(final Main main)
	{
		this.main = main;
		putValue("Name", "Cascade Windows");
		putValue("ShortDescription", "");
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		main.desktop.cascadeFrames();
	}

	private final Main main;
}
