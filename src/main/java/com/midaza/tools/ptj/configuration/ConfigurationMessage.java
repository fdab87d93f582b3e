/*
 * Pairs an output message with a severity number. It renders as the message followed by the
 * severity, with an "At ..." prefix when a file location exists.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.util.app.OutputMessage;

public class ConfigurationMessage extends OutputMessage
{	
  private int severity;

  public ConfigurationMessage(String message, FileLocation fl, int severity)
  {
    super(message, fl);
    this.severity = severity;
  }
  
  public int getSeverity()
  {
    return severity;
  }
  
  public String toString()
  {
    String pos =
      (getFileLocation() == null) ?
      "" : ("At " + getFileLocation() + ": ");
    return pos + getMessage() + " (severity: " + severity + ")";
  }
}
