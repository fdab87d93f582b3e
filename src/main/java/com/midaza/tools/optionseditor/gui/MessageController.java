package com.midaza.tools.optionseditor.gui;

/**
 * Controls warning and message displays from the list
 * and tree panels back to the main frame.
 */
public interface MessageController {

	/**
	 * Show errors and warnings
	 */
	public void logWarning(String message);

	/**
	 * Show status (and remove after newer status of either severity has been set)
	 */
	public void showStatus(String message);

	/**
	 * Showing an option dialog msg to the user.
	 * 
	 * @see JOptionPane
	 */
	public void showModalMessage(String msg, String title, int messageType);

	/**
	 * Showing an "are you sure?" modal dialog to the user.
	 * Expected values for messageType:
	 * JOptionPane.YES_NO_OPTION or JOptionPane.YES_NO_CANCEL_OPTION.
	 * 
	 * @see JOptionPane
	 * @return user choice (JOptionPane.YES_OPTION, JOptionPane.NO_OPTION,
	 * JOptionPane.CANCEL_OPTION or JOptionPane.CLOSED_OPTION).
	 */
	public int showModalConfirm(String msg, String title, int messageType);
}
