package com.midaza.odmg;

import org.odmg.ODMGException;

/**
 * The base of the checked exceptions of the ODMG binding. The binding hands them out wrapped in a
 * com.midaza.odmg.misc.WrappedODMGException, since the runtime throws only runtime exceptions.
 * Besides its message it may carry the exception that caused it and the native error the kernel
 * reported.
 */
public class POETException extends ODMGException {

    private final NativeErrorInfo nativeErrorInfo;

    public POETException(String message) {
        this(message, null, null);
    }

    /**
     * @param cause the exception that caused this one, or null
     */
    public POETException(String message, Exception cause) {
        this(message, cause, null);
    }

    /**
     * @param cause the exception that caused this one, or null
     * @param nativeErrorInfo the native error, or null
     */
    public POETException(String message, Exception cause, NativeErrorInfo nativeErrorInfo) {
        super(message);
        if (cause != null) {
            initCause(cause);
        }
        this.nativeErrorInfo = nativeErrorInfo;
    }
}
