package com.midaza.rt.db;

/**
 * An object id that also carries the database class id of the object, so the object can be
 * created without asking the backend for its class.
 */
public interface Referencable extends Identifiable {

    /**
     * The database class id of the object, or 0 when unknown.
     */
    int _pt_getClassId();
}
