// Stand-in for the host's org.openide.actions.PropertiesAction (openide 3.x): prints the property
// sheet of the selected nodes.
package org.openide.actions;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;

/**
 * Prints each selected node's properties to standard output, with a getter's exception as its
 * value, where the host opens a property sheet.
 */
public class PropertiesAction extends NodeAction {
    public String getName() {
        return "Properties";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(PropertiesAction.class.getName());
    }

    protected boolean enable(Node[] nodes) {
        return nodes.length > 0;
    }

    protected void performAction(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            Node.PropertySet[] sets = nodes[i].getPropertySets();
            for (int j = 0; j < sets.length; j++) {
                Node.Property[] props = sets[j].getProperties();
                for (int k = 0; k < props.length; k++) {
                    Object value;
                    try {
                        value = props[k].getValue();
                    } catch (Exception e) {
                        value = e;
                    }
                    System.out.println("[properties] " + nodes[i].getDisplayName() + " / "
                            + sets[j].getDisplayName() + ": " + props[k].getDisplayName() + " = " + value);
                }
            }
        }
    }
}
