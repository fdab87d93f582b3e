// Stand-in for the host's org.openide.util.SharedClassObject (openide 3.x): one shared instance
// per class, made and initialized on first request, with a map of properties.
package org.openide.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance per class in a static map, made through its no-argument constructor on the
 * first findObject with create set and registered before initialize runs; putProperty ignores
 * notify here, unlike the host class, which fires a property change.
 */
public abstract class SharedClassObject implements Externalizable {
    private static final Map instances = new HashMap();

    private final Map properties = new HashMap();

    protected SharedClassObject() {
    }

    public static SharedClassObject findObject(Class clazz, boolean create) {
        synchronized (instances) {
            SharedClassObject obj = (SharedClassObject) instances.get(clazz);
            if (obj == null && create) {
                try {
                    java.lang.reflect.Constructor c = clazz.getDeclaredConstructor();
                    c.setAccessible(true);
                    obj = (SharedClassObject) c.newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
                }
                instances.put(clazz, obj);
                obj.initialize();
            }
            return obj;
        }
    }

    protected void initialize() {
    }

    protected final Object getProperty(Object key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    protected final Object putProperty(Object key, Object value) {
        synchronized (properties) {
            return properties.put(key, value);
        }
    }

    protected final Object putProperty(String key, Object value, boolean notify) {
        return putProperty(key, value);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }
}
