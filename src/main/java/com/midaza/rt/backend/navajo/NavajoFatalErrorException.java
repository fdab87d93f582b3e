package com.midaza.rt.backend.navajo;

import com.midaza.rt.util.misc.ExceptionUtilities;

import java.io.IOException;
import java.util.Properties;

/**
 * A fatal error occurred in the database backend.
 */
public class NavajoFatalErrorException
    extends IOException {

    //**************************************************************************
    // instance variables **                                                   *
    //**************************************************************************

    /**
     * The exception that caused the fatal error (can be null).
     */
    private Exception reason;
    /**
     * Any additional properties.
     */
    private Properties properties;

    /**
     * Stack traces are included by default, unlike NavajoException. No setter is provided here.
     */
    private static boolean includeStackTraces = true;

    //**************************************************************************
    // constructors **                                                         *
    //**************************************************************************

    /**
     * Construct or a message.
     *
     * @param msg The message associated with the exception.
     */
    public NavajoFatalErrorException(String msg) {
        super(msg);
    }


    /**
     * Construct or a message.
     *
     * @param msg    The message associated with the exception.
     * @param reason The reason for the exception.
     */
    public NavajoFatalErrorException(String msg, Exception reason) {
        this(msg);
        this.reason = reason;
    }


    //**************************************************************************
    // public methods **                                                       *
    //**************************************************************************

    /**
     * Create a message from the exception.
     *
     * @return the message.
     */
    public String getMessage() {
        return ExceptionUtilities.getExtendedMessage(
            super.getMessage(), getReason(),
            includeStackTraces);
    }


    /**
     * Get an original plain message for the exception.
     *
     * @return the message.
     */
    public String getPlainMessage() {
        // Returns the bare message, without the reason or stack trace that getMessage adds.
        return super.getMessage();
    }


    /**
     * Get any additional properties.
     *
     * @return the additional properties.
     */
    public Properties getProperties() {
        return properties;
    }


    /**
     * Get the reason for the exception.
     *
     * @return the reason or <code>null</code> if unspecified.
     */
    public Exception getReason() {
        return (reason);
    }


    /**
     * Set a property to help diagnose the cause of the exception.
     *
     * @param key   the name of the value to set.
     * @param value the value of the value to set.
     * @return the previous value (null if none).
     */
    public Object setProperty(String key, String value) {
        // The Properties object is created lazily, so getProperties returns null until the first
        // setProperty call.
        if (properties == null) {
            properties = new Properties();
        }
        // Setting an existing key overwrites it and returns the old value.
        return properties.put(key, value);
    }


}
