package com.midaza.rt.db.tracked;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.PersistentObject;

import java.util.Collection;

/**
 * A tracked collection (see {@link TrackedObject}). The active cache keeps its content as the
 * object returned by {@link #wrapCollection()} and makes an equal collection from it with
 * {@link #unwrapCollection(Class, Object, LocalPersistenceManager)}.
 */
public interface TrackedCollection extends Collection, TrackedObject {

    /**
     * The content of the collection in a form that does not refer to the objects of a
     * persistence manager: an Object[] of the elements in iteration order, where each persistent
     * element is replaced by a LookupReference of its id and each date by a copy.
     */
    Object wrapCollection();

    /**
     * A new collection of the given class with the content that {@link #wrapCollection()} gave
     * for a collection of that class, its persistent elements taken from the given persistence
     * manager. The collection has no owner yet.
     * @param cls a tracked collection class with a public no-argument constructor
     */
    static PersistentObject unwrapCollection(Class cls, Object wrapper,
                                             LocalPersistenceManager lpm) {
        return Tracking.unwrap(cls, (Object[]) wrapper, lpm);
    }
}
