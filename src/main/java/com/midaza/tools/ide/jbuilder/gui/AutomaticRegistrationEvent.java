/*
 * Event that carries the new on or off state of the automatic registration step, which getValue
 * exposes inside the package.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.util.EventObject;

public class AutomaticRegistrationEvent extends EventObject {
	private boolean val;

	public AutomaticRegistrationEvent(Object source, boolean value) {
		super(source);
		this.val = value;
	}

	boolean getValue() {
		return val;
	}
}
