package com.midaza.tools.ptjx;

/**
 * An unchecked failure of a ptj job. It ends the run with exit code 1 unless a subclass asks for
 * another one.
 */
public class PtJxRuntimeException extends RuntimeException {

    public PtJxRuntimeException(String msg) {
        super(msg);
    }

    public PtJxRuntimeException(String msg, Throwable nested) {
        super(msg, nested);
    }

    /**
     * The exception this one wraps, or this exception itself if it wraps none; never null.
     */
    public Throwable getNestedException() {
        Throwable nested = getCause();
        return nested != null ? nested : this;
    }
}
