/*
 * Base for located messages that also report a severity: INFO, WARNING or ERROR.
 */
package com.midaza.tools.util.app;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.Message;

public abstract class OutputMessage extends Message {
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    protected OutputMessage(String message, FileLocation location) {
        super(message, location);
    }

    public abstract int getSeverity();
}
