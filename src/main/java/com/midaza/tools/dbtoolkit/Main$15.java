/*
 * Lets the user pick an options file with the shared chooser, as set up by
 * Main.prepareForOptionsFiles, and opens it in an option editor component.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

final class Main$15 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$15(final Main main)
	{
		this.main = main;
		putValue("Name", "Open Options File ...");
		putValue("ShortDescription", "Opens an options file");
		putValue("LongDescription", "Use this to open an existing options file");
		setIcon(29);
	}

	public void actionPerformed(ActionEvent e)
	{
		JFileChooser fc = main.getFileChooser();
		fc.setDialogTitle("Open Options File");
		Main.prepareForOptionsFiles(fc);
		int returnVal = fc.showOpenDialog(main);
		if(returnVal == 0)
		{
			File selectedFile = fc.getSelectedFile();
			try
			{
				selectedFile = selectedFile.getCanonicalFile();
			}
			catch(IOException e1) { }
			main.openMainComponent(selectedFile.toString(), Main.optionEditorClass);
		}
	}

	private final Main main;
}
