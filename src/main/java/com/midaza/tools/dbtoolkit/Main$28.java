/*
 * Save action for the current component, which must exist when it runs.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;

final class Main$28 extends com.midaza.tools.dbtoolkit.Main.MultiplexAction
{

	Main$28(final Main main)
	{
		this.main = main;
		putValue("Name", "Save");
		putValue("ShortDescription", "Saves file");
		setIcon(26);
	}

	public void actionPerformed(ActionEvent ae)
	{
		// A component whose URI is null is routed to the Save As action; otherwise
		// MultiplexAction's behaviour runs.
		if(main.currentMainComponent().getURI() == null)
			main.fileSaveAsAction.actionPerformed(ae);
		else
			super.actionPerformed(ae);
	}

	private final Main main;
}
