package com.midaza.odmg;

import org.odmg.QueryException;

/**
 * A query failed, as the kernel reported it. It is an org.odmg.QueryException that also carries
 * the native error; the binding hands it out wrapped in a
 * com.midaza.odmg.misc.WrappedODMGException.
 */
public class POETQueryException extends QueryException {

    private final NativeErrorInfo nativeErrorInfo;

    /**
     * @param nativeErrorInfo the native error, or null
     */
    public POETQueryException(String message, NativeErrorInfo nativeErrorInfo) {
        super(message);
        this.nativeErrorInfo = nativeErrorInfo;
    }
}
