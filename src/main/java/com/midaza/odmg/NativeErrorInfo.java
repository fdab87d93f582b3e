package com.midaza.odmg;

import java.io.Serializable;

/**
 * An error reported by the native kernel, as the exceptions of the ODMG binding carry it: its
 * error code, the error text, a description (e.g. the object id the error is about) and the next
 * error of a chain. The binding copies the chain of the runtime (rt.db.NativeErrorInfo) into
 * this form, first error first: each new error is appended to the one made before it.
 */
public final class NativeErrorInfo implements Serializable {

    private final int error;
    private final String status;
    private final String desc;
    private NativeErrorInfo next;

    /**
     * @param error the native error code
     * @param status the error text
     * @param desc what the error is about
     * @param previous the error before this one in the chain, which this one follows, or null
     *        for the first of a chain
     */
    public NativeErrorInfo(int error, String status, String desc, NativeErrorInfo previous) {
        this.error = error;
        this.status = status;
        this.desc = desc;
        if (previous != null)
            previous.next = this;
    }

    public String toString() {
        return error + ": " + status + (desc == null ? "" : " (" + desc + ")");
    }
}
