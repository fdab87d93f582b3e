// Stand-in for the host's org.openide.actions.ExecuteAction (openide 3.x): the module lists it in
// its menus; this host does not offer it.
package org.openide.actions;

import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

public class ExecuteAction extends CallableSystemAction {
    public String getName() {
        return "Execute";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(ExecuteAction.class.getName());
    }

    public void performAction() {
        System.out.println("[action] " + getName() + " is not offered by this host");
    }
}
