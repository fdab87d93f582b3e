package com.midaza.odmg;

/**
 * A stored value does not match the type it is read as.
 */
public class TypeMismatchException extends POETRuntimeException {

    public TypeMismatchException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one, or null
     */
    public TypeMismatchException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * @param cause the exception that caused this one, or null
     * @param nativeErrorInfo the native error, or null
     */
    public TypeMismatchException(String message, Exception cause, NativeErrorInfo nativeErrorInfo) {
        super(message, cause, nativeErrorInfo);
    }
}
