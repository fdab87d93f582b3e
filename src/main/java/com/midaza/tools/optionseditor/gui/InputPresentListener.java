package com.midaza.tools.optionseditor.gui;

import java.util.EventListener;

/** Interface for classes that want to listen to changes
 * in validity of data.
 */
public interface InputPresentListener extends EventListener {
	/** Thrown, when data becomes valid or invalid. */
	public void dataChanged(InputPresentEvent e);
}
