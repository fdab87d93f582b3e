/*
 * Passes each dialog request straight to the matching static JOptionPane method, so callers get
 * JOptionPane's return values and its blocking, modal behaviour.
 */
package com.midaza.tools.ide;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Implementation that creates gui elements using javax.swing.JOptionPane methods.  
 */
final class JOptionPaneGUIElementFactory implements GUIElementFactory {
	
	public int showConfirmDialog(
			Component parentComponent,
		    Object message,
		    String title,
		    int optionType,
		    int messageType) {
			return JOptionPane.showConfirmDialog(parentComponent, message, title, optionType, messageType);
		}

	public int showOptionDialog(Component parentComponent,
		    Object message,
		    String title,
		    int optionType,
		    int messageType,
		    Icon icon,
		    Object options[],
		    Object initialValue) {
			// Returns the index of the chosen option, or JOptionPane.CLOSED_OPTION (-1) when the
			// dialog is closed.
			return JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, options, initialValue);
		}
}
