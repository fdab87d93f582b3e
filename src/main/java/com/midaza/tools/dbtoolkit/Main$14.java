package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Creates a new options file. A path that already exists is refused.
 */
final class Main$14 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$14(final Main main)
	{
		this.main = main;
		putValue("Name", "New Options File ...");
		putValue("ShortDescription", "Creates a new options file");
		putValue("LongDescription", "Use this to create a new options file");
		setIcon(33);
	}

	public void actionPerformed(ActionEvent e)
	{
		JFileChooser fc = main.getFileChooser();
		Main.prepareForOptionsFiles(fc);
		fc.setDialogTitle("New Options File");
		// The chooser returns 0 only when the user confirms with "Create".
		int returnVal = fc.showDialog(main, "Create");
		if(returnVal == 0)
		{
			File selectedFile = fc.getSelectedFile();
			try
			{
				// If canonicalisation fails, the chosen path is checked and used unchanged.
				selectedFile = selectedFile.getCanonicalFile();
			}
			catch(IOException e1) { }
			if(selectedFile.exists())
			{
				JOptionPane.showMessageDialog(main, "Cannot create new Options File.\nFile already exists.", "FastObjects Error", 0);
				return;
			}
			boolean isHidden = selectedFile.isHidden();
			// A hidden file gets the same "already exists" refusal.
			if(isHidden)
			{
				JOptionPane.showMessageDialog(main, "Cannot create new Options File.\nFile already exists.", "FastObjects Error", 0);
				return;
			}
			main.openMainComponent(selectedFile.toString(), Main.optionEditorClass);
		}
	}

	private final Main main;
}
