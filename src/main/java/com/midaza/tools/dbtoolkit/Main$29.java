/*
 * Save As action; only its name, tooltip and icon are set here, and its behaviour comes from
 * MultiplexAction.
 */
package com.midaza.tools.dbtoolkit;

final class Main$29 extends com.midaza.tools.dbtoolkit.Main.MultiplexAction
{

	Main$29()
	{
		super();
		putValue("Name", "Save As");
		putValue("ShortDescription", "Saves file as...");
		setIcon(28);
	}
}
