package com.midaza.rt.db.weak.strong;

import com.midaza.rt.db.weak.WeakSet;

import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Makes containers that hold their elements strongly. The JDO binding keeps the persistence
 * managers of a factory in such a set, so that closing the factory reaches every manager that
 * was not closed.
 */
public class AdapterImpl {

    /**
     * A set that holds its elements strongly; see {@link WeakSet}.
     */
    public WeakSet createWeakSet() {
        return new StrongSet();
    }

    private static final class StrongSet extends WeakSet {

        private final IdentityHashMap elements = new IdentityHashMap();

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
