package com.midaza.odmg;

/**
 * An optimistic transaction could not commit: objects it changed were changed by another
 * transaction meanwhile.
 */
public class POETOptimisticVerificationException extends POETRuntimeException {

    public POETOptimisticVerificationException(String message) {
        super(message);
    }

    /**
     * @param nativeErrorInfo the native error, or null
     */
    public POETOptimisticVerificationException(String message, NativeErrorInfo nativeErrorInfo) {
        super(message, null, nativeErrorInfo);
    }
}
