// Stand-in for the host's org.openide.nodes.Children (openide 3.x): the child nodes of a node.
package org.openide.nodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public abstract class Children {
    /** For nodes that have no children. */
    public static final Children LEAF = new Array() {
        public boolean add(Node[] nodes) {
            return false;
        }
    };

    Node node;

    public final Node getNode() {
        return node;
    }

    public abstract Node[] getNodes();

    public abstract boolean add(Node[] nodes);

    public final int getNodesCount() {
        return getNodes().length;
    }

    /** Called before the nodes are first asked for. */
    protected void addNotify() {
    }

    /** Children kept in a collection, made by initCollection when first needed. */
    public static class Array extends Children {
        protected Collection nodes;
        private boolean notified;

        public Array() {
        }

        protected Collection initCollection() {
            return new ArrayList();
        }

        public Node[] getNodes() {
            synchronized (this) {
                if (!notified) {
                    notified = true;
                    addNotify();
                }
                if (nodes == null)
                    nodes = initCollection();
                return (Node[]) nodes.toArray(new Node[0]);
            }
        }

        public synchronized boolean add(Node[] arr) {
            if (nodes == null)
                nodes = initCollection();
            return nodes.addAll(Arrays.asList(arr));
        }

        /** The nodes are read from the collection each time, so there is nothing to update. */
        protected final void refresh() {
        }
    }
}
