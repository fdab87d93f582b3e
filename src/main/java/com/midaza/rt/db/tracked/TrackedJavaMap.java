package com.midaza.rt.db.tracked;

import java.util.Map;

/**
 * A tracked form of a java.util map (TrackedHashMap, TrackedTreeMap, TrackedHashtable), filled
 * lazily through {@link LazyInitializableMap#tempSet(Object[], Object[])}; see
 * {@link TrackedObject}.
 */
public interface TrackedJavaMap extends Map, LazyInitializableMap, TrackedObject {
}
