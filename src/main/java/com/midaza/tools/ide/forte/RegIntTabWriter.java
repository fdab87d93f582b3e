package com.midaza.tools.ide.forte;

import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.FatalError;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.util.app.OutputMessage;

import java.io.IOException;

import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;

/**
 * Reports all registration messages and obtains answers to questions during
 * registration to the Output tab.
 */
public class RegIntTabWriter implements RegistrationInteraction {
// Data
    /** The output tab */
    private InputOutput inOutTab;

    /**
     * Taken from the tab once in the constructor; every message below goes through this writer.
     */
    private OutputWriter outputWriter;

    // Counters
    /** The Number of Warnings */
    private int numberOfWarns = 0;

    /** The Number Of Errors */
    private int numberOfErrs = 0;

    /** want to update schema ? */
    private boolean wantUpd;

    /** want to create new schema ? */
    private boolean wantCrt;

/* ***********************************************************************
 ** Public Methods
 **/
    /**
     * Constructs a new <code>RegistrationInteraction</code> that writes to the given output tab.
     * <p>
     *
     * @param   ionew      the new InputOutput
     * @param   wantUpdate user requests update of existing schema?
     * @param   wantCreate user requests creation of new schema?
     * <p>
     */
    public RegIntTabWriter(InputOutput ionew, boolean wantUpdate, boolean wantCreate) {
        inOutTab = ionew;
        // ionew must not be null, or this throws NullPointerException. All later output goes to
        // the writer fetched here.
        outputWriter = inOutTab.getOut();
        wantUpd = wantUpdate;
        wantCrt = wantCreate;
    }

    /**
     * Prefixes the text with the bundle's MSG_ClockTick string. Progress lines change neither
     * counter.
     */
    public void clockTick(String txt) {
        outputWriter.println(NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_ClockTick")
                + txt);
    }

    /**
     * Reports an error
     * <p>
     */
    public void error(String txt) {
        outputWriter.println(NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_Error") + txt);
        // Counted like CompilationError and FatalError messages in report(OutputMessage), so
        // getNumberOfCompilationErrors includes plain error calls.
        numberOfErrs++;
    }

    /**
     * gets number of errors
     * <p>
     *
     * @return number of errors
     */
    public int getNumberOfCompilationErrors() {
        return numberOfErrs;
    }

    /**
     * gets number of compilation messages  -- not implemented
     * <p>
     *
     * @return number of compilation messages
     * @exception RuntimeException
     * <p>
     */
    public int getNumberOfCompilationMessages() {
        // Always throws. Callers must not depend on a message count from this class.
        throw new RuntimeException("getNumberOfCompilationMessages() not implemented.");
    }

    /**
     * gets number of warnings
     * <p>
     *
     * @return number of warnings
     */
    public int getNumberOfCompilationWarnings() {
        return numberOfWarns;
    }

    /**
     * Written through report(String): no prefix, and neither counter changes.
     */
    public void info(String txt) {
        report(txt);
    }

    /**
     * report a Compilation Message with referenced line/file
     * <p>
     *
     * @param msg message to report
     */
    public void report(OutputMessage msg) {
        boolean error = false;
        boolean warn = false;
        String errMsg = "";
        String warnMsg = "";
        // The three type checks are independent, not else-if. A message matching several types
        // gets every matching prefix and bumps every matching counter. If it is both
        // CompilationError and FatalError, the fatal prefix wins because it is assigned last, and
        // the error count rises by two.
        if (msg instanceof CompilationWarning) {
            warnMsg = NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_Warning");
            numberOfWarns++;
            warn = true;
        }
        if (msg instanceof CompilationError) {
            errMsg = NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_Error");
            numberOfErrs++;
            error = true;
        }
        if (msg instanceof FatalError) {
            errMsg = NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_FatalError");
            numberOfErrs++;
            error = true;
        }
        // With a file location, the line carries a PtjOutputListener tied to that location. That
        // println can throw IOException, which is handed to notifyException instead of being
        // passed to the caller.
        if (msg.getFileLocation() != null) {
            try {
                outputWriter.println((warn ? warnMsg : "") + (error ? errMsg : "") + msg.getMessage(),
                        new PtjOutputListener(msg.getFileLocation()));
            } catch (IOException ioException) {
                TopManager.getDefault().notifyException(ioException);
            }
        } else {
            outputWriter.println((warn ? warnMsg : "") + (error ? errMsg : "") + msg.getMessage());
        }
    }

    /**
     * Reports an <code>exception</code> in exceptionText format
     * <p>
     *
     * @param exception the exception to be reported
     */
    public void report(Exception exception) {
        // The exception is appended through its toString; no stack trace is written.
        outputWriter.println(NbBundle.getBundle(RegIntTabWriter.class).getString("MSG_Exception")
                + exception);
    }

    /**
     * This method reports a string message
     * <p>
     *
     * @param message message, that is shown in the output tab
     * <p>
     */
    public void report(String message) {
        outputWriter.println(message);
    }

    /**
     * Fixed at construction; never asks the user.
     */
    public boolean wantCreate() {
        return wantCrt;
    }

    /**
     * Shows a modal yes/no dialog. Any result other than YES_OPTION gives false. The user and
     * password arguments are not used.
     */
    public boolean wantCreateAfterUpdateFails(String integruser, String integrpasswd) {
        return TopManager
                .getDefault()
                .notify(
                        new NotifyDescriptor.Confirmation(
                                NbBundle.getBundle(RegIntTabWriter.class)
                                        .getString("QUESTION_CreateAfterUpdateFailed"),
                                NbBundle.getBundle(RegIntTabWriter.class).getString("LBL_DialogBoxQuestion"),
                                NotifyDescriptor.YES_NO_OPTION)).equals(NotifyDescriptor.YES_OPTION);
    }

    /**
     * Fixed at construction; never asks the user.
     */
    public boolean wantUpdate() {
        return wantUpd;
    }

    public boolean wantUpdateAfterCreateFails(String integruser, String integrpasswd) {
        return TopManager
                .getDefault()
                .notify(
                        new NotifyDescriptor.Confirmation(
                                NbBundle.getBundle(RegIntTabWriter.class)
                                        .getString("QUESTION_UpdateAfterCreateFailed"),
                                NbBundle.getBundle(RegIntTabWriter.class).getString("LBL_DialogBoxQuestion"),
                                NotifyDescriptor.YES_NO_OPTION)).equals(NotifyDescriptor.YES_OPTION);
    }
}
