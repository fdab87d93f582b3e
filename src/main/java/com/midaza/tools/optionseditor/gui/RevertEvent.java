/*
 * Event carrying only its source object, delivered through RevertListener.dataChanged.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventObject;

public class RevertEvent extends EventObject{

    public RevertEvent(Object source) {
	super(source);
    }

}
