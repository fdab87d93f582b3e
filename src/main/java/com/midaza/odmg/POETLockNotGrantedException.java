package com.midaza.odmg;

import org.odmg.LockNotGrantedException;

/**
 * A lock could not be granted, as the kernel reported it. It is an
 * org.odmg.LockNotGrantedException that also carries the native error.
 */
public class POETLockNotGrantedException extends LockNotGrantedException {

    private final NativeErrorInfo nativeErrorInfo;

    /**
     * @param nativeErrorInfo the native error, or null
     */
    public POETLockNotGrantedException(String message, NativeErrorInfo nativeErrorInfo) {
        super(message);
        this.nativeErrorInfo = nativeErrorInfo;
    }
}
