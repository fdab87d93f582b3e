package com.midaza.odmg;

import org.odmg.DatabaseNotFoundException;

/**
 * The database does not exist, as the kernel reported it. It is an
 * org.odmg.DatabaseNotFoundException that also carries the native error; the binding hands it out
 * wrapped in a com.midaza.odmg.misc.WrappedODMGException.
 */
public class POETDatabaseNotFoundException extends DatabaseNotFoundException {

    private final NativeErrorInfo nativeErrorInfo;

    /**
     * @param nativeErrorInfo the native error, or null
     */
    public POETDatabaseNotFoundException(String message, NativeErrorInfo nativeErrorInfo) {
        super(message);
        this.nativeErrorInfo = nativeErrorInfo;
    }
}
