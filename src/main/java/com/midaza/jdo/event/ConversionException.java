package com.midaza.jdo.event;

/**
 * Thrown by a conversion listener that cannot convert an object read with an older version of
 * its class. The read of the object then fails.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }
}
