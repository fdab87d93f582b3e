package com.midaza.tools.customization;

import com.midaza.product.Product;

import java.util.List;

/**
 *  GUI required to interact with the installer. This interface shall abstract
 *  the GUI toolkit chosen for the installer. The GUI can for example be swing,
 *  AWT or a text based terminal like dumb terminals or command prompt windows
 *  under Windows.
 */
public interface CustomizationUI extends Outputs, ResultsReader, ResultsPresentator {

	/**
	 *  Gives the Customizers a final chance to edit / modify the certain
	 *  things.
	 *  @param  customizers  A container with all the Customizer which will be
	 *  executed.
	 */
	public void editAllCustomizers( List customizers );

	/**
	 *  The customization thread informs the GUI that the work is finished.
	 *  Perform cleanups, and maybe issue an end message to the user.
	 */
	public void finishedCustomization();

	/**
	 * Shows a plain text line to the user.
	 */
	public void message( String msg );

	/**
	 * The performer the GUI hands the user's start or cancel request to.
	 */
	public void setCustomizationPerformer( CustomizationPerformer performForMe );

	/**
	 *  Set minimum size of GUI
	 *  @param  width   Xwidth in pixel
	 *  @param  height  Y width in pixel
	 */
	public void setMinSize( int width, int height );

	/**
	 * Product whose installation this GUI presents.
	 */
	public void setPoetProduct( Product product );

	/**
	 * Controls whether the user may choose removal of installed components.
	 */
	public void setRemoveAllowed( boolean yesOrNo );

}
