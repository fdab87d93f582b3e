// Stand-in for the host's org.openide.util.HelpCtx (openide 3.x).
package org.openide.util;

/**
 * Holds a help ID and tags Swing components with it.
 */
public final class HelpCtx {
    private final String helpID;

    public HelpCtx(String helpID) {
        this.helpID = helpID;
    }

    public String getHelpID() {
        return helpID;
    }

    public static void setHelpIDString(javax.swing.JComponent comp, String helpID) {
        comp.putClientProperty("HelpID", helpID);
    }
}
