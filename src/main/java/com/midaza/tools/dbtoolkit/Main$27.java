/*
 * Shows the deployment settings dialog and, when it returns 0, restarts any deployment tool that
 * is already open.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$27 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$27(final Main main)
	{
		this.main = main;
		putValue("Name", "Deployment Settings ...");
	}

	public void actionPerformed(ActionEvent e)
	{
		DeploymentSettingsEditor dse = new DeploymentSettingsEditor(main, true);
		int returnVal = dse.showDialog();
		if(returnVal == 0)
		{
			// Only an open tool, found by title and class, is closed and reopened with an empty
			// path; if none is open, nothing more happens.
			DeployToolMain tool = (DeployToolMain)Main.findMainComponent("Deployment Tool", Main.deployToolMainClass);
			if(tool != null)
			{
				main.closeMainComponent(tool);
				main.openMainComponent("", Main.deployToolMainClass);
			}
		}
	}

	private final Main main;
}
