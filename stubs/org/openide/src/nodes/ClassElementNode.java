// Stand-in for the host's org.openide.src.nodes.ClassElementNode (openide 3.x).
package org.openide.src.nodes;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.src.ClassElement;
import org.openide.util.actions.SystemAction;

public class ClassElementNode extends AbstractNode {
    private SystemAction[] actions = new SystemAction[0];

    public ClassElementNode(ClassElement element) {
        // Always a leaf here; the host's class node has the class members as children.
        super(Children.LEAF);
        setName(element.toString());
    }

    public void setActions(SystemAction[] actions) {
        this.actions = actions;
    }

    public SystemAction[] getActions() {
        return actions;
    }
}
