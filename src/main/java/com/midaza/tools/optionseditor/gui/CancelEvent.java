/*
 * Event object for a cancel action, carrying only its source.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventObject;

public class CancelEvent extends EventObject {

    public CancelEvent(Object src) {
        super(src);
    }

} // CancelEvent
