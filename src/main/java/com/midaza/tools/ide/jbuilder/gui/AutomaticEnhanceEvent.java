/*
 * Event that carries the new on or off state of the automatic enhancer step, which getValue
 * exposes inside the package.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.util.EventObject;

public class AutomaticEnhanceEvent extends EventObject {
	private boolean val;

	public AutomaticEnhanceEvent(Object source, boolean value) {
		super(source);
		this.val = value;
	}

	boolean getValue() {
		return val;
	}
}
