/*
 * Immutable event that tells a ControlListener which wizard control was used: finish, cancel or
 * help. The constructor is private, so instances come only from the three make methods, and each
 * one pairs the source with a single control code. isFinish, isCancel and isHelp each compare that
 * code, so exactly one of them returns true.
 */
package com.midaza.tools.customization.gui;

import java.util.EventObject;

public class ControlEvent extends EventObject {

    private final static int FINISH = 0;
    private final static int CANCEL = 1;
    private final static int HELP = 2;

    private int control;

    private ControlEvent( Object o, int control ) {
        super( o );
        this.control = control;
    }

    public boolean isCancel() {
        return this.control == CANCEL;
    }

    public boolean isFinish() {
        return this.control == FINISH;
    }

    public boolean isHelp() {
        return this.control == HELP;
    }

    public static ControlEvent makeCancel( Object o ) {
        return new ControlEvent( o, CANCEL );
    }

    public static ControlEvent makeFinish( Object o ) {
        return new ControlEvent( o, FINISH );
    }

    public static ControlEvent makeHelp( Object o ) {
        return new ControlEvent( o, HELP );
    }

    public String toString() {
        // Prints a readable name for each known code and falls back to the raw number otherwise.
        switch( this.control ) {
            case FINISH:
                return "Finish Event";
            case CANCEL:
                return "Cancel Event";
            case HELP:
                return "Help Event";
            default:
                return "Event " + this.control;
        }
    }
}
