// Stand-in for the host's org.openide.nodes.Node (openide 3.x): an element of the IDE's trees,
// with children, cookies and property sets.
package org.openide.nodes;

import java.awt.Image;
import java.beans.FeatureDescriptor;
import java.lang.reflect.InvocationTargetException;

public abstract class Node extends FeatureDescriptor {
    private final Children children;

    protected Node(Children children) {
        this.children = children;
        // A Children already attached to another node is silently taken over here; the host throws
        // IllegalStateException.
        if (children != Children.LEAF)
            children.node = this;
    }

    public final Children getChildren() {
        return children;
    }

    public abstract Node.Cookie getCookie(Class type);

    public abstract PropertySet[] getPropertySets();

    public abstract Image getIcon(int type);

    public abstract Image getOpenedIcon(int type);

    /** The host has no painted tree, so there is nothing to repaint. */
    protected final void fireIconChange() {
    }

    /**
     * Fires nothing; the host fires PROP_ICON and PROP_OPENED_ICON changes to node listeners.
     */
    protected final void fireOpenedIconChange() {
    }

    public String toString() {
        return getClass().getName() + "[" + getDisplayName() + "]";
    }

    public interface Cookie {
    }

    public abstract static class Property extends FeatureDescriptor {
        private final Class type;

        public Property(Class valueType) {
            this.type = valueType;
        }

        public Class getValueType() {
            return type;
        }

        public abstract boolean canRead();

        public abstract Object getValue() throws IllegalAccessException, InvocationTargetException;

        public abstract boolean canWrite();

        public abstract void setValue(Object val)
                throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;

        public String toString() {
            return getName();
        }
    }

    public abstract static class PropertySet extends FeatureDescriptor {
        public abstract Property[] getProperties();
    }
}
