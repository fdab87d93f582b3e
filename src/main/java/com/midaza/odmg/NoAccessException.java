package com.midaza.odmg;

/**
 * The access to the database or to an object was refused.
 */
public class NoAccessException extends POETRuntimeException {

    public NoAccessException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one, or null
     */
    public NoAccessException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * @param cause the exception that caused this one, or null
     * @param nativeErrorInfo the native error, or null
     */
    public NoAccessException(String message, Exception cause, NativeErrorInfo nativeErrorInfo) {
        super(message, cause, nativeErrorInfo);
    }
}
