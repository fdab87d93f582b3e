package com.midaza.tools.optionseditor.gui;

import java.util.EventObject;

/** This is thrown when the user has entered enough data into
 * an input field to clear the field if containing
 * default data.
 * Typically, this is the case if the user
 * just types a character.
 * <br> Listeners are given the
 * opportunity to check the data
 * and change it.
 * <br> The presence of the changed data is then checked by
 * another event, see InputPresentEvent
 * 
 * @see InputPresentEvent
 */
public class InputAlmostPresentEvent extends EventObject {

	/**
	 * Listeners may change the source's data here. Whether that data is complete is reported
	 * afterwards by an InputPresentEvent.
	 */
	public InputAlmostPresentEvent(Object source) {
		super(source);
	}



}
