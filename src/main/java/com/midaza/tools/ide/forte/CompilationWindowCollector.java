/*
 * Collects compiler output into an IDE output writer, prefixing each message with a localized
 * label from the bundle and counting errors and warnings. Messages with a file location are
 * printed with a PtjOutputListener attached, and all other text goes through report(String). The
 * counts grow across calls until reset() clears them.
 */
package com.midaza.tools.ide.forte;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.FatalError;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.OutputMessage;

import java.io.IOException;
import java.io.PrintWriter;

import org.openide.TopManager;
import org.openide.util.NbBundle;
import org.openide.windows.OutputWriter;

/**
 * The class collects compilation output to be displayed in the
 * compiler output tab.
 */
public class CompilationWindowCollector implements CompilationOutputReporter {
  /**
   * Raised by error(String) and by report(OutputMessage) for CompilationError and FatalError
   * messages.
   */
  private int numberOfErrs;
  private int numberOfWarns;
  private OutputWriter ow;

  public CompilationWindowCollector(OutputWriter ow) {
    this.ow = ow;
  }

  public void clockTick(String time) {
    ow.println(NbBundle.getBundle(RegIntTabWriter.class).
               getString("MSG_ClockTick") + time);
  }

  public void error(String text) {
    report(NbBundle.getBundle(RegIntTabWriter.class).
           getString("MSG_Error") + text);
    this.numberOfErrs++;
  }

  public int getNumberOfCompilationErrors() {
    return numberOfErrs;
  }

  public int getNumberOfCompilationMessages() {
    throw new RuntimeException("getNumberOfCompilationMessages() not " +
                               "implemented.");
  }

  public int getNumberOfCompilationWarnings() {
    return numberOfWarns;
  }

  public void info(String text) {
    report(text);
  }

  public void report(OutputMessage message) {
    String messagePrefix = "";
    // If a message matches more than one of these types, the last match sets the prefix and every
    // match adds to a count.
    if (message instanceof CompilationWarning) {
      messagePrefix = NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_Warning");
      numberOfWarns++;
    }
    if (message instanceof CompilationError) {
      messagePrefix = NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_Error");
      numberOfErrs++;
    }
    if (message instanceof FatalError) {
      messagePrefix = NbBundle.getBundle(RegIntTabWriter.class).
                     getString("MSG_FatalError");
      numberOfErrs++;
    }

    FileLocation fileLocation = null;
    // A located message is printed together with a listener built from its location.
    if ((fileLocation = message.getFileLocation()) != null) {
      try {
        ow.println(messagePrefix + message.getMessage(),
                   new PtjOutputListener(fileLocation));
      }
      catch (java.io.IOException e) {
        // If attaching the listener fails, the exception is shown and the message is printed again
        // as plain text with the location in front, so it still appears.
        TopManager.getDefault().notifyException(e);
        //No output listener is installed
        report(fileLocation.toString() + ": " + messagePrefix +
               message.getMessage());
      }
    }
    else {
      //No output listener is installed
      report(messagePrefix + message.getMessage());
    }
  }

  public void report(Exception e) {
    ow.println(NbBundle.getBundle(RegIntTabWriter.class).
               getString("MSG_Exception") + e);
  }

  public void report(String text) {
    ow.println(text);
  }

  /**
   * Only the counters are cleared; the writer is left as it is.
   */
  public void reset() {
    numberOfErrs = 0;
    numberOfWarns = 0;
  }
}
