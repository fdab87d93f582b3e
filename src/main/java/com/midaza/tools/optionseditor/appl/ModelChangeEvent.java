/*
 * Event carrying only its source, signalling that a model has changed.
 */
package com.midaza.tools.optionseditor.appl;

import java.util.EventObject;

/**
 * Change in model.
 */
public class ModelChangeEvent extends EventObject {
	public ModelChangeEvent(Object source) {
		super(source);
	}
}
