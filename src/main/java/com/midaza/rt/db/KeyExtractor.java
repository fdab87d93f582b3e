package com.midaza.rt.db;

/**
 * Builds the index keys of a persistent object, one entry per index of its class. The bookkeeper
 * hands the result to LocalTransaction._updateIndexes.
 */
public interface KeyExtractor {

    /**
     * Returns the keys of the object that the state manager manages, taken from its current field
     * values.
     */
    Object extract(ExtendedStateManager sm);
}
