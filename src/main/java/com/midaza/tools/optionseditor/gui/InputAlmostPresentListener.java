package com.midaza.tools.optionseditor.gui;

import java.util.EventListener;

/**
 * Lets listeners adjust partial input before its completeness is reported.
 */
public interface InputAlmostPresentListener extends EventListener {
	/** Data, that is already present but not complete,
	 * has changed.
	 * This event is thrown when at least a single
	 * character has been entered.
	 */
	public void ongoingChange(InputAlmostPresentEvent e);

}
