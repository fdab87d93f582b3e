package com.midaza.jdo;

import com.midaza.rt.db.LookupObjectId;

/**
 * Helpers for the object ids of the runtime.
 */
public final class ObjectIds {

    private ObjectIds() {
    }

    /**
     * The object id that the given string form denotes, as the toString of an object id gives
     * it; pass it to PersistenceManager.getObjectById.
     * @throws RuntimeException if the string is no object id
     */
    public static Object makeObjectId(String value) {
        return LookupObjectId.make(value);
    }
}
