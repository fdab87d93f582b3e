// Stand-in for the host's org.openide.ServiceType (openide 3.x): a serializable service such as a
// compiler type or an executor, and the registry the host keeps them in.
package org.openide;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.openide.util.HelpCtx;

public abstract class ServiceType implements Serializable {
    private transient PropertyChangeSupport support;

    public String getName() {
        return displayName();
    }

    protected String displayName() {
        return org.openide.util.Utilities.getShortClassName(getClass());
    }

    public abstract HelpCtx getHelpCtx();

    protected final void firePropertyChange(String name, Object o, Object n) {
        PropertyChangeSupport s;
        synchronized (this) {
            s = support;
        }
        if (s != null)
            s.firePropertyChange(name, o, n);
    }

    /** The services the host has registered. */
    public static class Registry {
        private List services = new ArrayList();

        public synchronized List getServiceTypes() {
            return new ArrayList(services);
        }

        public synchronized void setServiceTypes(List list) {
            services = new ArrayList(list);
        }

        /** The registered services that are instances of clazz. */
        public synchronized Enumeration services(Class clazz) {
            List result = new ArrayList();
            for (Object s : services)
                if (clazz.isInstance(s))
                    result.add(s);
            return Collections.enumeration(result);
        }

        public ServiceType find(Class clazz) {
            Enumeration e = services(clazz);
            return e.hasMoreElements() ? (ServiceType) e.nextElement() : null;
        }
    }
}
