/*
 * Event carrying only its source object; SchemaPanel saves its fields on receiving one.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventObject;

public class SaveEvent extends EventObject{

    public SaveEvent(Object source) {
	super(source);
    }

}
