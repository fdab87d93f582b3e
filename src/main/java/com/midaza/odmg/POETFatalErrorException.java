package com.midaza.odmg;

import java.util.Properties;

/**
 * A fatal error of the database, after which it cannot be used any more.
 */
public class POETFatalErrorException extends POETRuntimeException {

    private final Properties properties;

    /**
     * @param cause the exception that caused this one, or null
     * @param properties details of the error (e.g. the name of an index), or null
     */
    public POETFatalErrorException(String message, Exception cause, Properties properties) {
        super(message, cause);
        this.properties = properties;
    }
}
