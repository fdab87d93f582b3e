package com.midaza.rt.db;

import java.io.InvalidClassException;

/**
 * Implemented by a persistent class that wants to supply the value of a serialized field itself
 * when the stored value cannot be deserialized any more. Without it such a read fails.
 */
public interface SerializedPersistentExceptionHandler {

    /**
     * The value of the field, when the class of the stored value (or of a part of it) is missing.
     * @param slot the slot number of the field
     */
    Object handleClassNotFoundException(int slot, ClassNotFoundException e);

    /**
     * The value of the field, when the class of the stored value (or of a part of it) has
     * changed incompatibly.
     * @param slot the slot number of the field
     */
    Object handleInvalidClassException(int slot, InvalidClassException e);
}
