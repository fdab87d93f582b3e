/*
 * Callback whose single method receives a ModelChangeEvent on each model change.
 */
package com.midaza.tools.optionseditor.appl;

import java.util.EventListener;

/**
 * Listener for ModelChangeEvent.
 */
public interface ModelChangeListener extends EventListener {
	public void dataChanged(ModelChangeEvent e);
}
