/*
 * Holds a message about a configuration file, together with an integer severity, and renders it as
 * text with the file location as a prefix when one is known.
 */
package com.midaza.tools.metadata;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.util.app.OutputMessage;

/**
 * A message regarding a configuration file.
 */
public class ConfigurationMessage extends OutputMessage {
    private int severity;
    public ConfigurationMessage(String message, FileLocation fileLocation, int severity) {
        super(message, fileLocation);
        this.severity = severity;
    }
    public int getSeverity() {
        return severity;
    }
    public String toString() {
        String prefix;
        // Without a location only the message and severity remain, e.g. message "bad key" with
        // severity 1 gives "bad key (severity: 1)".
        if (getFileLocation() == null) {
            prefix = "";
        } else {
            prefix = new StringBuffer("At ").append(getFileLocation()).append(": ").toString(); 
        }
        return new StringBuffer(String.valueOf(prefix)).append(getMessage()).append(" (severity: ").append(severity).append(")").toString(); 
    }
}
