package com.midaza.odmg.event;

import com.midaza.odmg.POETRuntimeException;

/**
 * A long operation was cancelled through its progress listener.
 */
public class ProgressCancel extends POETRuntimeException {

    public ProgressCancel(String message) {
        super(message);
    }
}
