package com.midaza.odmg.misc;

import com.midaza.odmg.POETRuntimeException;

import org.odmg.ODMGException;

/**
 * Carries a checked ODMG exception (database not found, object name not found or not unique,
 * query failed, ...) through the runtime, which throws only runtime exceptions. The message is
 * the message of the wrapped exception, which is also the cause.
 */
public class WrappedODMGException extends POETRuntimeException {

    private final ODMGException wrapped;

    public WrappedODMGException(ODMGException wrapped) {
        super(wrapped.getMessage(), wrapped);
        this.wrapped = wrapped;
    }

    /**
     * The checked exception carried.
     */
    public ODMGException getWrappedException() {
        return wrapped;
    }
}
