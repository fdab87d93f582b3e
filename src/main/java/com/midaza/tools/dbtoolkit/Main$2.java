/*
 * Window listener for the main frame: activation re-announces the current component as
 * reactivated, and closing runs the same shutdown as Exit.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class Main$2 extends WindowAdapter
{

	Main$2(final Main main)
	{
		this.main = main;
	}

	public void windowActivated(WindowEvent we)
	{
		main.fireReactivated(main.currentMainComponent());
	}

	public void windowClosing(WindowEvent e)
	{
		main.shutdown();
	}

	private final Main main;
}
