package com.midaza.rt.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions that carry a reason.
 */
public class ExceptionUtilities
{
    /**
     * Returns the message followed by the reason's message, and with
     * withStack also the reason's stack trace. Without a reason the
     * message is returned as it is.
     */
    public static String getExtendedMessage(String message, Exception reason,
        boolean withStack)
    {
        if (reason == null)
            return message;
        StringBuffer buf = new StringBuffer();
        if (message != null)
            buf.append(message).append(": ");
        buf.append(reason.toString());
        if (withStack)
        {
            StringWriter trace = new StringWriter();
            reason.printStackTrace(new PrintWriter(trace));
            buf.append(System.getProperty("line.separator")).append(trace);
        }
        return buf.toString();
    }
}
