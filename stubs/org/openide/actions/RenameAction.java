// Stand-in for the host's org.openide.actions.RenameAction (openide 3.x): the module lists it in
// its menus; this host does not offer it.
package org.openide.actions;

import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

public class RenameAction extends CallableSystemAction {
    public String getName() {
        return "Rename";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(RenameAction.class.getName());
    }

    public void performAction() {
        System.out.println("[action] " + getName() + " is not offered by this host");
    }
}
