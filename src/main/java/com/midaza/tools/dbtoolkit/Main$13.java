/*
 * Shows the shared file chooser, set up for the current product's database files, and opens the
 * chosen path in a browser component.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.product.Product;
import com.midaza.tools.misc.gui.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

final class Main$13 extends com.midaza.tools.dbtoolkit.Main.MyMainAction
{

	Main$13(final Main main)
	{
		this.main = main;
		putValue("Name", "Open Database ...");
		putValue("ShortDescription", "Opens a database");
		putValue("LongDescription", "Use this to open a database file");
		setIcon(1);
	}

	public void actionPerformed(ActionEvent e)
	{
		JFileChooser fc = main.getFileChooser();
		try
		{
			Product product = Product.get();
			// Products that allow multifile databases let directories be picked too (mode 2,
			// FILES_AND_DIRECTORIES); others allow files only (mode 0, FILES_ONLY).
			if(product.canHaveMultifileDatabases())
			{
				fc.setFileSelectionMode(2);
			} else
			{
				fc.setFileSelectionMode(0);
			}
			String extensions[] = product.getDatabaseExtensions();
			// For a product whose full name is "X" the filter reads "X Databases".
			String description = (new StringBuffer(String.valueOf(product.getFullName()))).append(" Databases").toString();
			ExtensionFileFilter fileFilter = new ExtensionFileFilter(extensions, description);
			fc.addChoosableFileFilter(fileFilter);
			fc.setFileFilter(fileFilter);
		}
		catch(com.midaza.product.Product.DetermineException e1)
		{
			// When the product cannot be determined, every file is accepted and directories may be
			// picked.
			fc.setFileFilter(fc.getUI().getAcceptAllFileFilter(fc));
			fc.setFileSelectionMode(2);
		}
		fc.setDialogTitle("Open Database");
		int returnVal = fc.showOpenDialog(main);
		// 0 is JFileChooser.APPROVE_OPTION; on cancel or error nothing is opened.
		if(returnVal == 0)
		{
			File selectedFile = fc.getSelectedFile();
			try
			{
				selectedFile = selectedFile.getCanonicalFile();
			}
			catch(IOException e1) { }
			String path = selectedFile.getAbsolutePath();
			main.openMainComponent(path, Main.browserMainClass);
		}
	}

	private final Main main;
}
