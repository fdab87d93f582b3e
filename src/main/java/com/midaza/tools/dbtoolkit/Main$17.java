/*
 * Help Contents action that opens the bundled HTML help page in a 640 by 700 viewer window.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.misc.gui.HTMLViewer;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JOptionPane;

final class Main$17 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$17(final Main main)
	{
		this.main = main;
		putValue("Name", "Contents");
		putValue("ShortDescription", "");
	}

	public void actionPerformed(ActionEvent e)
	{
		// The relative name resolves against this class's package, so the page is looked for under
		// com/midaza/tools/dbtoolkit/doc.
		URL helpUrl = getClass().getResource("doc/book1.htm");
		try
		{
			HTMLViewer viewer = new HTMLViewer(helpUrl);
			viewer.setSize(640, 700);
			viewer.setVisible(true);
		}
		catch(IOException mue)
		{
			// Message type 0 is JOptionPane.ERROR_MESSAGE.
			JOptionPane.showMessageDialog(main, (new StringBuffer("Error: Cannot find help page.\n")).append(mue.getMessage()).toString(), "Error", 0);
		}
	}

	private final Main main;
}
