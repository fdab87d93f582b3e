// Stand-in for the host's org.openide.nodes.PropertySupport (openide 3.x).
package org.openide.nodes;

public abstract class PropertySupport extends Node.Property {
    private final boolean canR;
    private final boolean canW;

    public PropertySupport(String name, Class type, String displayName, String shortDescription,
            boolean canR, boolean canW) {
        super(type);
        setName(name);
        setDisplayName(displayName);
        setShortDescription(shortDescription);
        this.canR = canR;
        this.canW = canW;
    }

    public boolean canRead() {
        return canR;
    }

    public boolean canWrite() {
        return canW;
    }

    public abstract static class ReadOnly extends PropertySupport {
        public ReadOnly(String name, Class type, String displayName, String shortDescription) {
            super(name, type, displayName, shortDescription, true, false);
        }

        public void setValue(Object val) throws IllegalAccessException {
            throw new IllegalAccessException(getName() + " is read-only");
        }
    }

    public abstract static class ReadWrite extends PropertySupport {
        public ReadWrite(String name, Class type, String displayName, String shortDescription) {
            super(name, type, displayName, shortDescription, true, true);
        }
    }
}
