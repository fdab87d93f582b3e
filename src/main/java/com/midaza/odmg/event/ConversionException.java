package com.midaza.odmg.event;

import org.odmg.ODMGException;

/**
 * Thrown by a {@link ConversionListener} that cannot convert an object read with an older
 * version of its class. The read of the object then fails.
 */
public class ConversionException extends ODMGException {

    public ConversionException(String message) {
        super(message);
    }
}
