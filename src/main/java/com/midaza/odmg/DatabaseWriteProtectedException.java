package com.midaza.odmg;

/**
 * The database cannot be written, e.g. because its files are read-only. The binding hands it out
 * wrapped in a com.midaza.odmg.misc.WrappedODMGException.
 */
public class DatabaseWriteProtectedException extends POETException {

    /**
     * @param cause the exception that caused this one, or null
     */
    public DatabaseWriteProtectedException(String message, Exception cause) {
        super(message, cause);
    }
}
