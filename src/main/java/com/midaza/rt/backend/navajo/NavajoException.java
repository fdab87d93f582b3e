package com.midaza.rt.backend.navajo;

import com.midaza.rt.util.misc.ExceptionUtilities;

import java.io.IOException;

/**
 * Superclass of all exceptions for the Navajo backend.
 */
public class NavajoException
    extends IOException
{
    /**
     * The reason is kept in its own field rather than as the Throwable cause, and getMessage folds
     * it into the message.
     */
    private Exception reason;

    /**
     * This static flag is shared by every NavajoException. It defaults to false, unlike
     * NavajoFatalErrorException.
     */
    private static boolean includeStackTraces = false;

    /**
     * Construct with a message.
     *
     * @param msg The message associated with the exception.
     */
    public NavajoException(String msg)
    {
        super(msg);
    }


    /**
     * Construct with a message and reason.
     *
     * @param msg    The message associated with the exception.
     * @param reason The reason for the exception.
     */
    public NavajoException(String msg, Exception reason)
    {
        super(msg);
        this.reason = reason;
    }


    /**
     * Return a NavajoException from an IOException. Used to register an
     * IOException at the Navajo backend API.
     *
     * @param ex an IOException.
     * @return a NavajoException from an IOException.
     */

    static public NavajoException from(IOException ex)
    {
        // Subclasses such as NavajoFileDirtyException are returned as they are, so their specific
        // type survives.
        if (ex instanceof NavajoException)
        {
            return (NavajoException)ex;
        } else
        {
            return (new NavajoException("unexpected I/O failure", ex));
        }
    }


    /**
     * Get the property of the same nature as in NavajoFatalErrorException.
     *
     * @return static includeStackTraces.
     */
    public static boolean getIncludeStackTraces()
    {
        return includeStackTraces;
    }


    /**
     * Get a message for the exception.
     *
     * @return the message.
     */
    public String getMessage()
    {
        // The message is rebuilt from the reason on every call.
        return ExceptionUtilities.getExtendedMessage(super.getMessage(),
            getReason(),
            getIncludeStackTraces());
    }


    /**
     * Get the reason for the exception.
     *
     * @return the reason or <code>null</code> if unspecified.
     */
    public Exception getReason()
    {
        return (reason);
    }


    /**
     * Set the property.
     *
     * @param incStackTraces static boolean value.
     */
    public static void setIncludeStackTraces(boolean incStackTraces)
    {
        includeStackTraces = incStackTraces;
    }

}
