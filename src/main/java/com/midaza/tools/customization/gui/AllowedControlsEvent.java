/*
 * Event with no payload that signals the allowed controls changed.
 */
package com.midaza.tools.customization.gui;

import java.util.EventObject;

public class AllowedControlsEvent extends EventObject {
    public AllowedControlsEvent( Object source ) {
        super( source );
    }
}
