package com.midaza.tools.customization;

/**
 *  Interface to the installer GUI. Represents what the GUI can do to simply
 *  perform an already defined based on the user selections. The user selects
 *  the installation directory etc. in the GUI, and then says "do it". what the
 *  installer has to do for this "doing it" is encapsulated by this interface.
 */
public interface CustomizationPerformer {

	/**
	 * Counterpart of doCustomization for when the user aborts the selected customization.
	 */
	public void cancelCustomization();

	/**
	 *  Do the currently selected customization: install or uninstall things
	 */
	public void doCustomization();

}
