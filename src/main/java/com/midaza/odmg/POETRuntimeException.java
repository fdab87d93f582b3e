package com.midaza.odmg;

import org.odmg.ODMGRuntimeException;

/**
 * The base of the runtime exceptions of the ODMG binding (see
 * com.midaza.odmg.misc.ODMGBindingSupport). Besides its message it may carry the exception that
 * caused it and the native error the kernel reported.
 */
public class POETRuntimeException extends ODMGRuntimeException {

    private final NativeErrorInfo nativeErrorInfo;

    public POETRuntimeException(String message) {
        this(message, null, null);
    }

    /**
     * @param cause the exception that caused this one, or null
     */
    public POETRuntimeException(String message, Exception cause) {
        this(message, cause, null);
    }

    /**
     * @param cause the exception that caused this one, or null
     * @param nativeErrorInfo the native error, or null
     */
    public POETRuntimeException(String message, Exception cause, NativeErrorInfo nativeErrorInfo) {
        super(message);
        if (cause != null) {
            initCause(cause);
        }
        this.nativeErrorInfo = nativeErrorInfo;
    }
}
