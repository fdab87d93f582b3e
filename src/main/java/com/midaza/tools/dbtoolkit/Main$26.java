/*
 * Deployment Tool action: opens a deployment tool component through openMainComponent, passing a
 * null path.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$26 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$26(final Main main)
	{
		this.main = main;
		putValue("Name", "Deployment Tool");
	}

	public void actionPerformed(ActionEvent e)
	{
		main.openMainComponent(null, Main.deployToolMainClass);
	}

	private final Main main;
}
