/*
 * Holds one finding of the key check and writes it into a result buffer. An object id of zero or
 * more wraps the key, message and exception message in an Object scope, while findings with id -1
 * are written without that wrapper. isError chooses between an Error and a Warning entry.
 */
package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.index.BTKey;

class IndexKeyError {
    boolean isError;
    int objId;
    BTKey key;
    String err;
    Exception exc;

    IndexKeyError(int objId, BTKey key, String err, Exception exc,
                         boolean isError) {
        this.isError = isError;
        this.objId = objId;
        this.key = key;
        this.err = err;
        this.exc = exc;
    }

    void print(CheckResultBuffer out) {
        if (objId >= 0)
            out.beginScope("Object", objId);
        if (key != null)
            out.appendFScope("Key", key.toString());
        if (err != null) {
            if (isError)
                out.appendFScope("Error", err);
            else
                out.appendFScope("Warning", err);
        }
        if (exc != null)
            out.appendFScope("Exception", exc.getMessage());
        if (objId >= 0)
            out.endScope("Object");
    }
}
