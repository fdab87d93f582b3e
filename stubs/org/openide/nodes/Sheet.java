// Stand-in for the host's org.openide.nodes.Sheet (openide 3.x): the named property sets of a
// node.
package org.openide.nodes;

import java.util.ArrayList;
import java.util.List;

public final class Sheet {
    public static final String PROPERTIES = "properties";

    private final List sets = new ArrayList();

    public static Sheet createDefault() {
        Sheet sheet = new Sheet();
        Set props = new Set();
        props.setName(PROPERTIES);
        props.setDisplayName("Properties");
        sheet.put(props);
        return sheet;
    }

    private static int indexOf(List list, String name) {
        for (int i = 0; i < list.size(); i++)
            if (((java.beans.FeatureDescriptor) list.get(i)).getName().equals(name))
                return i;
        return -1;
    }

    public synchronized Set get(String name) {
        int i = indexOf(sets, name);
        return (i < 0) ? null : (Set) sets.get(i);
    }

    /** Adds the set, in place of one of the same name, which is returned. */
    public synchronized Set put(Set set) {
        // No listener is told here; the host's Sheet fires a property change when a set is put.
        int i = indexOf(sets, set.getName());
        if (i < 0) {
            sets.add(set);
            return null;
        }
        return (Set) sets.set(i, set);
    }

    public synchronized Node.PropertySet[] toArray() {
        return (Node.PropertySet[]) sets.toArray(new Node.PropertySet[0]);
    }

    public static final class Set extends Node.PropertySet {
        private final List props = new ArrayList();

        public Set() {
        }

        public synchronized Node.Property put(Node.Property p) {
            int i = indexOf(props, p.getName());
            if (i < 0) {
                props.add(p);
                return null;
            }
            return (Node.Property) props.set(i, p);
        }

        public synchronized Node.Property remove(String name) {
            int i = indexOf(props, name);
            return (i < 0) ? null : (Node.Property) props.remove(i);
        }

        public synchronized Node.Property[] getProperties() {
            return (Node.Property[]) props.toArray(new Node.Property[0]);
        }
    }
}
