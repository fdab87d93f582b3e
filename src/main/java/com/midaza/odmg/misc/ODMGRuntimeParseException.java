package com.midaza.odmg.misc;

import com.midaza.odmg.POETRuntimeException;

/**
 * A query could not be parsed.
 */
public class ODMGRuntimeParseException extends POETRuntimeException {

    private final String query;
    private final int position;

    /**
     * @param query the query text
     * @param position where parsing failed
     */
    public ODMGRuntimeParseException(String message, String query, int position) {
        super(message);
        this.query = query;
        this.position = position;
    }
}
