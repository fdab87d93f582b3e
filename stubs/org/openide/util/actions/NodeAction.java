// Stand-in for the host's org.openide.util.actions.NodeAction (openide 3.x): an action on the
// selected nodes, which the host sets with setActivatedNodes.
package org.openide.util.actions;

import org.openide.nodes.Node;

public abstract class NodeAction extends CallableSystemAction {
    private Node[] activatedNodes = new Node[0];

    public void setActivatedNodes(Node[] nodes) {
        activatedNodes = nodes;
    }

    public boolean isEnabled() {
        return enable(activatedNodes);
    }

    /** Performs the action on the activated nodes if it is enabled for them. */
    public void performAction() {
        Node[] nodes = activatedNodes;
        if (enable(nodes))
            performAction(nodes);
    }

    protected abstract void performAction(Node[] activatedNodes);

    protected abstract boolean enable(Node[] activatedNodes);
}
