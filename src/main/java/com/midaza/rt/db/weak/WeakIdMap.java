package com.midaza.rt.db.weak;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalStateManager;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The identity map of a persistence manager: its state managers by object id. A state manager
 * is its own id, so it is entered under the id it reports (lval and hval); an entry is found with
 * any {@link Identifiable} that has the same lval and hval.
 * <p>
 * The map made by {@link WeakReferences#createWeakIdMap()} holds the state managers weakly: a
 * state manager (and with it its object, which refers to it) drops out once the application and
 * the transaction no longer use the object. The one made by
 * {@link WeakReferences#createStrongIdMap()} holds them strongly.
 */
public final class WeakIdMap {

    private final boolean weak;

    /**
     * From the key of an id ({@link #key(Identifiable)}) to an {@link Entry}, or to the state
     * manager itself if the map is strong.
     */
    private final HashMap entries = new HashMap();

    /**
     * Receives the entries whose state manager was collected.
     */
    private final ReferenceQueue queue = new ReferenceQueue();

    WeakIdMap(boolean weak) {
        this.weak = weak;
    }

    /**
     * A weak reference to a state manager that remembers the key it was entered under.
     */
    private static final class Entry extends WeakReference {
        final Long key;

        Entry(LocalStateManager sm, Long key, ReferenceQueue queue) {
            super(sm, queue);
            this.key = key;
        }
    }

    /**
     * The key of an id: hval in the high and lval in the low 32 bits.
     */
    private static Long key(Identifiable id) {
        return new Long(((long) id._pt_getHVal() << 32) | (id._pt_getLVal() & 0xFFFFFFFFL));
    }

    /**
     * Removes the entries whose state manager was collected.
     */
    private void expunge() {
        Entry e;
        while ((e = (Entry) queue.poll()) != null) {
            if (entries.get(e.key) == e) {
                entries.remove(e.key);
            }
        }
    }

    /**
     * The state manager held by an entry value, or null.
     */
    private LocalStateManager value(Object o) {
        if (o instanceof Entry) {
            return (LocalStateManager) ((Entry) o).get();
        }
        return (LocalStateManager) o;
    }

    /**
     * The state manager entered under the id, or null.
     */
    public synchronized LocalStateManager get(Identifiable id) {
        expunge();
        return value(entries.get(key(id)));
    }

    /**
     * Enters the state manager under its id, in place of any state manager entered under the
     * same id.
     */
    public synchronized void put(LocalStateManager sm) {
        expunge();
        Long key = key(sm);
        entries.put(key, weak ? (Object) new Entry(sm, key, queue) : sm);
    }

    /**
     * Removes the state manager; a different state manager entered under the same id stays.
     */
    public synchronized void drop(LocalStateManager sm) {
        expunge();
        Long key = key(sm);
        if (value(entries.get(key)) == sm) {
            entries.remove(key);
        }
    }

    public synchronized void clear() {
        entries.clear();
        while (queue.poll() != null) {
        }
    }

    /**
     * Empties the map and returns the state managers it held.
     */
    public synchronized Collection clearAndReturnContent() {
        Collection result = getSnapshotOfContent();
        clear();
        return result;
    }

    /**
     * The state managers held, as a new collection.
     */
    public synchronized Collection getSnapshotOfContent() {
        expunge();
        ArrayList result = new ArrayList(entries.size());
        for (Iterator i = entries.values().iterator(); i.hasNext();) {
            LocalStateManager sm = value(i.next());
            if (sm != null) {
                result.add(sm);
            }
        }
        return result;
    }

    /**
     * The objects of the state managers held, as a new collection.
     */
    public synchronized Collection getPCSnapshotOfContent() {
        Collection sms = getSnapshotOfContent();
        ArrayList result = new ArrayList(sms.size());
        for (Iterator i = sms.iterator(); i.hasNext();) {
            result.add(((LocalStateManager) i.next()).getPersistenceCapable());
        }
        return result;
    }

    /**
     * Iterates over the state managers held when it was made, so the map may change meanwhile.
     */
    public Iterator iterator() {
        return getSnapshotOfContent().iterator();
    }
}
