// Stand-in for the host's org.openide.util.actions.CallableSystemAction (openide 3.x): an action
// the IDE performs when it is invoked from a menu.
package org.openide.util.actions;

public abstract class CallableSystemAction extends SystemAction {
    public abstract void performAction();
}
