// Stand-in for the host's org.openide.loaders.DataNode (openide 3.x): the node of a data object;
// it is named after the object and offers the object's cookies.
package org.openide.loaders;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

public class DataNode extends AbstractNode {
    private final DataObject obj;

    public DataNode(DataObject obj, Children ch) {
        super(ch);
        this.obj = obj;
    }

    public DataObject getDataObject() {
        return obj;
    }

    public String getName() {
        return obj.getName();
    }

    public Node.Cookie getCookie(Class c) {
        Node.Cookie cookie = obj.getCookie(c);
        return (cookie != null) ? cookie : super.getCookie(c);
    }
}
