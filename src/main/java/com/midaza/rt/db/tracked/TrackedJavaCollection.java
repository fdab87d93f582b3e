package com.midaza.rt.db.tracked;

/**
 * A tracked form of a java.util collection (TrackedArrayList, TrackedHashSet, ...), filled
 * lazily through {@link LazyInitializableCollection#tempSet(Object[])}.
 */
public interface TrackedJavaCollection extends TrackedCollection, LazyInitializableCollection {

    default Object wrapCollection() {
        return Tracking.wrap(toArray());
    }
}
