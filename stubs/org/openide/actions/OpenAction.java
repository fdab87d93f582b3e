// Stand-in for the host's org.openide.actions.OpenAction (openide 3.x): opens the selected nodes.
package org.openide.actions;

import org.openide.cookies.OpenCookie;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;

/**
 * Opens each selected node through its OpenCookie; enabled only when every selected node has one.
 */
public class OpenAction extends NodeAction {
    public String getName() {
        return "Open";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(OpenAction.class.getName());
    }

    protected boolean enable(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].getCookie(OpenCookie.class) == null)
                return false;
        return nodes.length > 0;
    }

    protected void performAction(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++)
            ((OpenCookie) nodes[i].getCookie(OpenCookie.class)).open();
    }
}
