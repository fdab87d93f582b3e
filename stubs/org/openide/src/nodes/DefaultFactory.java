// Stand-in for the host's org.openide.src.nodes.DefaultFactory (openide 3.x).
package org.openide.src.nodes;

import org.openide.nodes.Node;
import org.openide.src.ClassElement;

public class DefaultFactory {
    public static final DefaultFactory READ_WRITE = new DefaultFactory();

    public Node createClassNode(ClassElement element) {
        return new ClassElementNode(element);
    }
}
