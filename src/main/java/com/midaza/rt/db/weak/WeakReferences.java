package com.midaza.rt.db.weak;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Makes the containers that hold the objects of the runtime by weak references.
 */
public final class WeakReferences {

    private WeakReferences() {
    }

    /**
     * An identity map of state managers that holds them weakly.
     */
    public static WeakIdMap createWeakIdMap() {
        return new WeakIdMap(true);
    }

    /**
     * An identity map of state managers that holds them strongly, for state managers that must
     * stay while a cursor may still return them.
     */
    public static WeakIdMap createStrongIdMap() {
        return new WeakIdMap(false);
    }

    /**
     * A set that holds its elements weakly.
     */
    public static WeakSet createWeakSet() {
        return new WeakSetImpl();
    }

    /**
     * Keeps the elements as the weak keys of a WeakHashMap. The keys are compared by equals,
     * which for persistence managers is identity.
     */
    private static final class WeakSetImpl extends WeakSet {

        private final WeakHashMap elements = new WeakHashMap();

        public synchronized void add(Object o) {
            elements.put(o, null);
        }

        public synchronized void remove(Object o) {
            elements.remove(o);
        }

        public synchronized Object pick() {
            Iterator i = elements.keySet().iterator();
            if (!i.hasNext()) {
                return null;
            }
            Object o = i.next();
            i.remove();
            return o;
        }
    }
}
