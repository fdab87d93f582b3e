package com.midaza.tools.ptjx.enhance.builder;

import com.midaza.tools.ptjx.PtJxRuntimeException;

/**
 * Thrown when a class cannot be enhanced. The enhancer reports it for the class at hand and goes
 * on with the next one.
 */
public class BuilderException extends PtJxRuntimeException {

    public BuilderException(String msg) {
        super(msg);
    }

    public BuilderException(String msg, Throwable nested) {
        super(msg, nested);
    }
}
