package com.midaza.tools.ptjx.enhance;

import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.ptjx.register.RegisterToolJob;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.app.ToolJob;

/**
 * Base for the enhancer command. Every switch it does not handle is forwarded to an embedded
 * registration tool, which runs after the subclass's work when requested.
 */
public abstract class EnhanceTools implements ToolJob {

    /**
     * Starts at 1. Each -v adds one, and -quiet resets it to 0.
     */
    protected int verbose = 1; // verbose level for output messages

    /** The first classes shell */
    protected ClassesCommandShell envokingClassesShell;
    /** The command shell */
    protected MultiCommandShell envokingCommandShell;

    /** The only reporter to be used */
    private CompilationOutputReporter outputReporter;

    private RegisterToolJob otherTool;

    /**
     * Constrcutor that returns new instance for this launcher.
     * 
     * @param envokingClassesShell
     *            The envoking classes shell
     * @param envokingCommandShell
     *            The envoking command shell
     * @param outputReporter
     *            How are we supposed to report errors and warnings.
     */
    public EnhanceTools(ClassesCommandShell envokingClassesShell, MultiCommandShell envokingCommandShell, CompilationOutputReporter outputReporter) {
        super();

        this.envokingClassesShell = envokingClassesShell;
        this.envokingCommandShell = envokingCommandShell;
        this.outputReporter = outputReporter;

        otherTool = new RegisterToolJob(envokingClassesShell, envokingCommandShell, outputReporter);
    }

    public void digestNextSwitch(PushbackIterator iter) throws ArgumentParsingException {
        String nextSwitch = iter.next();
        // -v is counted here and also pushed back, so the registration tool raises its own level
        // too.
        if (nextSwitch.equals("-verbose") || nextSwitch.equals("-v")) {
            verbose++;
            iter.pushback();
            otherTool.digestNextSwitch(iter);
        } else if (nextSwitch.equals("-quiet")) {
            verbose = 0;
        } else {
            iter.pushback();
            otherTool.digestNextSwitch(iter);
        }
    }

    /**
     * Runs registration only if its switches asked for it. Otherwise it warns, unless the subclass
     * turns the warning off.
     */
    public void execute() {
        otherTool.setInteractive(true);
        if (otherTool.wantRegister()) {
            otherTool.execute();
        } else if (wantWarnAboutNoRegistration()) {
            outputReporter.report(new CompilationWarning(MessageTemplate.START_WITHOUT_REGISTRATION, null, null, null));
        }

    }

    protected CompilationOutputReporter getOutputReporter() {
        return outputReporter;
    }

    public abstract boolean isCmdLineSwitch(String a);

    /**
     * Registration options are validated only when registration will actually run.
     */
    public void preExecute() throws InvalidUsageException {
        // check command line options
        if (otherTool.wantRegister()) {
            otherTool.preExecute();
        }
    }

    public abstract void usage();

    /**
     * @return Whether to warn about missing registration when running the enhancer. False, when this tool is called by another tool that itself checked the
     *         registration info. Default is true
     */
    protected boolean wantWarnAboutNoRegistration() {
        return true;
    }
}
