/*
 * Event object for an apply action, carrying only its source.
 */
package com.midaza.tools.optionseditor.gui;

import java.util.EventObject;

/**
 * Apply event
 */
public class ApplyEvent extends EventObject {

    public ApplyEvent(Object src) {
        super(src);
    }

} // ApplyEvent
