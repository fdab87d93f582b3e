/*
 * About action: builds an AboutBox for the main window, packs it to its preferred size and centres
 * it over that window before showing it.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$18 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$18(final Main main)
	{
		this.main = main;
		putValue("Name", "About");
		putValue("ShortDescription", "");
		setIcon(30);
	}

	public void actionPerformed(ActionEvent e)
	{
		AboutBox ab = new AboutBox(main);
		ab.pack();
		ab.setLocationRelativeTo(main);
		ab.setVisible(true);
	}

	private final Main main;
}
