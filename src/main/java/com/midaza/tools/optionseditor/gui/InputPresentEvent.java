package com.midaza.tools.optionseditor.gui;

import java.util.EventObject;

/** This is thrown whenever the data given is complete and valid or
 * not and valid anymore.
 */
public class InputPresentEvent extends EventObject {
	/**
	 * True when the data became complete and valid; false when it stopped being so.
	 */
	private boolean complete;

	public InputPresentEvent(Object source, boolean complete) {
		super(source);
		this.complete = complete;
	}

	public boolean isComplete() {
		return complete;
	}

}
