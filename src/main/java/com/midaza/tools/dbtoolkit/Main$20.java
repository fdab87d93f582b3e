/*
 * Tile Windows action that forwards to the desktop; it is created disabled, so it has no effect
 * until something enables it.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$20 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$20(final Main main)
	{
		this.main = main;
		putValue("Name", "Tile Windows");
		putValue("ShortDescription", "");
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		main.desktop.tileFrames();
	}

	private final Main main;
}
