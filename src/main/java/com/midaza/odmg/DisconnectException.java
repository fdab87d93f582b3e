package com.midaza.odmg;

/**
 * The connection to the database was lost.
 */
public class DisconnectException extends POETRuntimeException {

    public DisconnectException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one, or null
     */
    public DisconnectException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * @param cause the exception that caused this one, or null
     * @param nativeErrorInfo the native error, or null
     */
    public DisconnectException(String message, Exception cause, NativeErrorInfo nativeErrorInfo) {
        super(message, cause, nativeErrorInfo);
    }
}
