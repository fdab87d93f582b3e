/*
 * Exit menu action; it calls the same main.shutdown() that the main window's closing handler runs.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$16 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$16(final Main main)
	{
		this.main = main;
		putValue("Name", "Exit");
		putValue("ShortDescription", "Exits this application");
	}

	public void actionPerformed(ActionEvent e)
	{
		main.shutdown();
	}

	private final Main main;
}
