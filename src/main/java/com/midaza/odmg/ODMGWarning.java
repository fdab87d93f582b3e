package com.midaza.odmg;

/**
 * A warning of the ODMG binding. Like the errors it is a runtime exception, which the binding
 * returns so that the caller decides whether to throw it.
 */
public class ODMGWarning extends POETRuntimeException {

    public ODMGWarning(String message) {
        super(message);
    }

    /**
     * @param nativeErrorInfo the native warning, or null
     */
    public ODMGWarning(String message, NativeErrorInfo nativeErrorInfo) {
        super(message, null, nativeErrorInfo);
    }
}
