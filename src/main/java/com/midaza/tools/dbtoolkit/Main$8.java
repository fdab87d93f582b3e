/*
 * Menu listener that raises the internal frame linked to the clicked child menu item: it restores
 * the frame from an icon, moves it to the front and selects it; a vetoed change is only printed.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

final class Main$8
	implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		JInternalFrame jif = (JInternalFrame)((Main.ChildMenuItem)e.getSource()).getCorrComponent();
		try
		{
			jif.setIcon(false);
			jif.moveToFront();
			jif.setSelected(true);
		}
		catch(PropertyVetoException e1)
		{
			e1.printStackTrace();
		}
	}
}
