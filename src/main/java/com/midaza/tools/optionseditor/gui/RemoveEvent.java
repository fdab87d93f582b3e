/*
 * Event carrying only its source object, delivered through RemoveListener.removeItem.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventObject;

public class RemoveEvent extends EventObject {
    public RemoveEvent(Object source) {
	super(source);
    }

}
