package com.midaza.tools.ide;

import java.awt.Component;

import javax.swing.Icon;

/**
 * Factory for the dialogs shown during registration.
 */
public interface GUIElementFactory {
	
	/**
	 * @see javax.swing.JOptionPane#showConfirmDialog(java.awt.Component, java.lang.Object, java.lang.String, int, int)
	 */
	public int showConfirmDialog(
		final Component parentComponent,
		final Object message,
		final String title,
		final int optionType,
		final int messageType);
		
	/**
	 * @see javax.swing.JOptionPane#showOptionDialog(java.awt.Component, java.lang.Object, java.lang.String, int, int, javax.swing.Icon, java.lang.Object[], java.lang.Object)
	 */
	public int showOptionDialog(
		Component parentComponent,
		Object message,
		String title,
		int optionType,
		int messageType,
		Icon icon,
		Object options[],
		Object initialValue
		);

}
