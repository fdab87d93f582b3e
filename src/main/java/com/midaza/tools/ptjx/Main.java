package com.midaza.tools.ptjx;

import com.midaza.rt.util.time.Clock;
import com.midaza.rt.version.Version;
import com.midaza.rt.version.VersionException;
import com.midaza.rt.version.VersionInfo;
import com.midaza.tools.ptjx.common.JdoAdmin;
import com.midaza.tools.ptjx.enhance.EnhanceToolJob;
import com.midaza.tools.ptjx.enhance.StartToolJob;
import com.midaza.tools.ptjx.register.RegisterToolJob;
import com.midaza.tools.ptjx.register.SizeInfoToolJob;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.util.app.CmdLineParser;
import com.midaza.tools.util.app.CommandLine;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.GenericApplication;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.app.SystemExitException;
import com.midaza.tools.util.app.ToolJob;
import com.midaza.tools.util.bytecode.ClassPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is the main class for the ptj driver.
 *
 */

public class Main implements GenericApplication, ClassesCommandShell
{
    // Constants
    public static final String[] defaultConfFilenames = { "ptj.opt" };
    public static final String DEFAULT_OPTION_FILENAME = "options.ptj";
    static final String OPTION_SWITCH = "-opt";
    static final String CONF_SWITCH = "-conf";
    public static final String ENHANCE_PATH_SWITCH = "-enhancepath";
    public static final String HIDE_DEFAULT_CONF_FILE = "-hideDefaultConfFile";
    public static final String HIDE_DEFAULT_OPTION_FILE = "-hideDefaultOptionFile";


    // Instance variables

    private Vector confFileNamesVector = new Vector();

    private String[] confFileNames;

    private boolean optionSwitchFound;
    private boolean confSwitchFound;

    private boolean hideDefaultConfFile;
    private boolean hideDefaultOptionFile;
    private String classPathString;

    private ClassPath classPath;

    private AllUserOptionsRetriever myAllUserOptionsRetriever;

    private JdoAdmin myAdmin;

    private Vector classNamesVector = new Vector();

    private String[] classNames;

    private CompilationOutputReporter myOutputReporter;

    private Main() {
    }

    /**
     * Creates a driver that reports through the given interaction object.
     */
    private Main(RegistrationInteraction regInteraction) {
        this.myOutputReporter = regInteraction;
    }

    /**
     * Checks if the argument list denotes an option file or if there is one anyway.
     * @param sl argument list
     * @return String[]
     */
    private String[] checkForOptionFile(String[] sl) {
        // Check for the option -opt and -conf switch.
        PushbackIterator argsi;
        try {
            // The "@" form of an option is not expanded here.
            argsi = new CmdLineParser(sl, getOutputReporter());
        } catch (Exception e) {
            // Exit code 2 is reserved for a command line that cannot even be tokenised.
            throw new SystemExitException(2);
        }

        while (argsi.hasNext()) {
            String arg = argsi.next();
            // The match here ignores case, so "-OPT" also suppresses the default option file.
            // digestGenericSwitch matches the switches case-sensitively.
            if (arg.equalsIgnoreCase(OPTION_SWITCH) || arg.equalsIgnoreCase(CONF_SWITCH)) {
                return sl;
            }
            // Read here, since the shell digests the generic switches only after this check.
            if (arg.equals(HIDE_DEFAULT_OPTION_FILE)) {
                hideDefaultOptionFile = true;
            }
        }
        String[] retVal;
        // With options.ptj present and not hidden, {"-ep", "x", "Foo"} becomes {"@options.ptj",
        // "-ep", "x", "Foo"}, so the file's contents are read before any argument typed on the
        // command line.
        File optFile = new File(DEFAULT_OPTION_FILENAME);
        if (!hideDefaultOptionFile && optFile.exists()) {
            retVal = new String[sl.length + 1];
            System.arraycopy(sl, 0, retVal, 1, sl.length);
            retVal[0] = "@" + DEFAULT_OPTION_FILENAME;
        }
        else {
            retVal = sl;
        }
        return retVal;
    }

    /**
     * Internal method to check for the existence of a default configuration file.
     * @return boolean
     */
    private boolean defaultConfFileExists() {
        for (int i = 0; i < defaultConfFilenames.length; i++) {
            if (new File(defaultConfFilenames[i]).exists())
                return true;
        }
        return false;
    }

    /**
     * @see com.midaza.tools.util.app.GenericApplication#digestArgument(PushbackIterator)
     */
    public void digestArgument(PushbackIterator argsi) {
        // The argument is supposed to be a classname. Store it for later use.
        String classname = argsi.next();
        classNamesVector.add(classname);
    }

    /**
     * Handles parsing of the command line switches that applies not to
     * a particular job but to the whole execution.
     */
    public void digestGenericSwitch(PushbackIterator argsi) {
        String cur = argsi.next();

        if (cur.equals(ENHANCE_PATH_SWITCH) || cur.equals("-ep")) {
            classPathString = getNextArgumentFor(cur, argsi);
        }
        else if (cur.equals(HIDE_DEFAULT_CONF_FILE)) {
            hideDefaultConfFile = true;
        }
        else if (cur.equals(HIDE_DEFAULT_OPTION_FILE)) {
            hideDefaultOptionFile = true;
        }
        else if (cur.equals(CONF_SWITCH)) {
            confSwitchFound = true;
            String conffile = getNextArgumentFor(cur, argsi);
            if (conffile != null)
                confFileNamesVector.add(conffile);
        }
        else if (cur.equals(OPTION_SWITCH)) {
            optionSwitchFound = true;
            String filename = getNextArgumentFor(cur, argsi);
            if (filename != null) {
                CommandLine cl = new CommandLine(new String[] { "@" + filename }, getOutputReporter());
                try {
                    String[] expanded = cl.expand();
                    // The expanded contents are queued after the remaining arguments. If the
                    // iterator is not a CmdLineParser, they are dropped without any message.
                    if (argsi instanceof CmdLineParser) {
                        ((CmdLineParser) argsi).append(expanded);
                    }
                }
                catch (FileNotFoundException e) {
                    getOutputReporter().report(
                        new CompilationError(MessageTemplate.NO_CMD_OPTION_FILE, filename, null, null));
                }
                catch (Exception e) {
                    errorArgument(cur + " with argument '" + filename + "'");
                }
            }
        }
        else {
            // Switches that are not generic are returned to the iterator unconsumed, so the caller
            // can hand them on.
            argsi.pushback();
        }
    }

    /**
     * @see com.midaza.tools.util.app.GenericApplication#errorArgument(String)
     */
    public boolean errorArgument(String arg) {
        getOutputReporter().report(
            new CompilationError(MessageTemplate.PTJ_CANNOT_PARSE_SWITCH, arg, null, null));
        return false;
    }

	/**
	 * Returns the jdo admin object.
	 */
   public synchronized JdoAdmin getAdmin() {
      // The admin object is built once from the class path and option retriever current at first
      // call. It also reads the conf file names, so it should not be requested before preExecute()
      // has set them.
      if (myAdmin == null) {
          myAdmin = new JdoAdmin(getOutputReporter(), getUserOptionsRetriever(), getClassPath());
      }
      return myAdmin;
   }

    /**
     * Returns the classNames.
     * @return String[]
     */
    public String[] getClassNames() {
        return classNames;
    }

    /**
     * Returns the user classPath.
     * @return ClassPath
     */
    public synchronized ClassPath getClassPath() {
        // The first call fixes the path. A later -enhancepath does not change an existing
        // ClassPath object.
        if (classPath == null)
            classPath = new ClassPath(getClassPathStringOrDefault());

        return classPath;
    }

    /**
     * Returns the raw user specified value for the <i>enhancepath</i>.
     * Use getClassPath() if you want a properly initialised classpath object.
     * @return String
     */
    public String getClassPathString() {
        return classPathString;
    }

    /**
     * Returns a classpath. If none is specified by the user, the user
     * work directory is returned (".").
     * @return String
     */
    private String getClassPathStringOrDefault() {
        String classPathString = getClassPathString();
        if (classPathString == null)
            classPathString = ".";
        return classPathString;
    }

    /**
     * Returns the confFileNames.
     * @return String[]
     */
    public String[] getConfFileNames() {
        return confFileNames;
    }

    /**
     * Helper method to fetch the argument for a switch that takes an
     * argument and prints an error message if none is found.
     * @param switchName    the name of the switch for which the argument should be fetched
     * @param argsi         the iterator to check for arguments
     * @return the next argument after the switch name or null if none can be found
     */
    private String getNextArgumentFor(String switchName, PushbackIterator argsi) {
        // When the switch is the last argument, an error is reported and null is returned. Callers
        // must therefore check for null before using the value.
        if (!argsi.hasNext()) {
            errorArgument(switchName);
            return null;
        }
        return argsi.next();
    }

    /**
     * Returns the outputReporter.
     * @return CompilationOutputReporter
     */
    private CompilationOutputReporter getOutputReporter() {
        // A driver created without an interaction object, as main() does, falls back to a console
        // reporter on first use.
        if (myOutputReporter == null)
            myOutputReporter = makeOutputReporter();
        return myOutputReporter;
    }

    /**
     * Returns an object which may be used to retrieve the user options
     * from a list of configuration files.
     */
    public synchronized AllUserOptionsRetriever getUserOptionsRetriever() {
        // Options are read once, at first call. Later changes to the conf list or enhance path are
        // not seen. jdo.xml is looked up on the class path only when no conf file is listed.
        if (myAllUserOptionsRetriever == null) {
            if (isJdoXml()) {
                myAllUserOptionsRetriever = new JdoAllUserOptionsRetriever(getClassPath(), getOutputReporter());
            }
            else {
                myAllUserOptionsRetriever = new OptFileAllUserOptionsRetriever(getConfFileNames(), getOutputReporter());
            }
            myAllUserOptionsRetriever.readAll();
        }
        return myAllUserOptionsRetriever;
    }

    /**
     * Main method for embedding within an IDE.
     * @param sl String[]
     */
    public static void ideMain(String[] sl, RegistrationInteraction regInteraction) {
        Main ptjMain = new Main(regInteraction);
        ptjMain.run(sl);
    }

    /**
     * Checks if the 'jdo.xml' should be used or the depricated 'ptj.opt' exists.
     * @return boolean  true if the 'jdo.xml' should be uses, false otherwise
     */
    public boolean isJdoXml() {
        // True only while no conf file has been recorded. Before preExecute() this ignores a
        // default ptj.opt on disk.
        return confFileNamesVector.size() == 0;
    }


    /**
     * Main method from command line.
     * @param sl String[]
     */
    public static void main(String[] sl) {
        try {
            // Only this entry converts SystemExitException into a process exit. Callers of
            // ideMain() receive the exception instead.
            ideMain(sl, null);
        }
        catch (SystemExitException e) {
            System.exit(e.getExitCode());
        }
    }
    
    /**
     * Creates a default output reporter for this implementation
     */
    private synchronized CompilationOutputReporter makeOutputReporter() {
        return new CompilationOutputReporter() {
            private int numberOfErrors;
            private int numberOfWarnings;
            private java.io.PrintStream out = System.out;
            private java.io.PrintStream errOut = System.err;
            private Clock clock = new Clock(System.out);

            public void clockTick(String label) {
                clock.tick(label);
            }
            private String getLocationString(com.midaza.rt.util.misc.FileLocation loc) {
                if (loc != null) {
                    int line = loc.getLineNumber();
                    int col = loc.getColumnNumber();
                    String filename = loc.getFullFileName();
                    String result = filename;
                    // Non-positive line or column numbers are left out. For example, line 12,
                    // column 5 gives "Foo.java:12:5", and line 0 gives "Foo.java:5".
                    if (line > 0)
                        result += ":" + line;
                    if (col > 0)
                        result += ":" + col;
                    return result;
                }
                else return "";
            }
            public int getNumberOfCompilationErrors() {
                return numberOfErrors;
            }
            public int getNumberOfCompilationMessages() {
                // Callers must not ask this reporter for the message count, because the call
                // always throws.
                throw new RuntimeException("getNumberOfCompilationMessages() not implemented.");
            }
            public int getNumberOfCompilationWarnings() {
                return numberOfWarnings;
            }
            public void report(com.midaza.tools.util.app.OutputMessage msg) {
                String locString = getLocationString(msg.getFileLocation());
                // severity: 0 = message, 1 = warning, 2 and above = error
                switch (msg.getSeverity()) {
                    case 0: {
                        out.println(MessageTemplate.PTJ_COMPILATION_MESSAGE.getExpandedMessage(msg.getMessage(), locString, null));
                        break;
                    }
                    case 1: {
                        out.println(MessageTemplate.PTJ_COMPILATION_WARNING.getExpandedMessage(msg.getMessage(), locString, null));
                        numberOfWarnings++;
                        break;
                    }
                    case 2: {
                        errOut.println(MessageTemplate.PTJ_COMPILATION_ERROR.getExpandedMessage(msg.getMessage(), locString, null));
                        numberOfErrors++;
                        break;
                    }
                    default: {
                        errOut.println(MessageTemplate.PTJ_COMPILATION_ERROR.getExpandedMessage(msg.getMessage(), locString, null));
                        numberOfErrors++;
                        break;
                    }
                }
            }
            public void report(Exception ex) {
                out.println(ex);
		        // Boolean.getBoolean is true only when the system property equals "true", ignoring
		        // case. Otherwise only the exception's toString() is printed.
		        if (java.lang.Boolean.getBoolean("ptjavac.debug.printStackTrace"))
    			    ex.printStackTrace(out);
            }
            public void report(String s) {
                out.println(s);
            }
        };
    }

    /**
     * @see com.midaza.tools.util.app.GenericApplication#preExecute()
     */
    public void preExecute() {
        // Explicit -conf files take priority. The default ptj.opt is used only when no -conf was
        // given, ptj.opt exists and it is not hidden. If it is hidden or missing and no -conf was
        // given, confFileNames becomes an empty array.
        if (confFileNamesVector.size() != 0 || !defaultConfFileExists() || hideDefaultConfFile) {
            // if the user specified some config files, or there are no default config files, 
            // or the default config file is hidden:
            confFileNames = new String[confFileNamesVector.size()];
            Iterator i = confFileNamesVector.iterator();
            for (int j = 0; j < confFileNames.length; j++) {
                confFileNames[j] = (String) i.next();
            }
        }
        else {// the default config file exists and is not hidden:
            confFileNames = defaultConfFilenames;
            // Adding this entry makes the vector non-empty, so isJdoXml() returns false from here
            // on and the options come from the default ptj.opt rather than jdo.xml.
            confFileNamesVector.add(defaultConfFilenames);
        }

        // setup the array of class names and throw the vector away to free space.
        classNames = new String[classNamesVector.size()];
        classNamesVector.iterator();
        Iterator i = classNamesVector.iterator();
        for (int j = 0; j < classNames.length; j++) {
            classNames[j] = (String) i.next();
        }
        // After this, digestArgument must not be called again, because adding to the nulled vector
        // throws NullPointerException.
        classNamesVector = null; // No need for this any more.
    }

    public void preExecute(ToolJob job) throws InvalidUsageException {
        job.preExecute();
    }
    
    /**
     * Main Method for execution.
     * @param sl String[]
     * @throws SystemExitException
     */
    private void run(String[] sl) {

        String[] newArgs = checkForOptionFile(sl);

        // reinitialize, in case we are loaded and re-used again.
        optionSwitchFound = false;
        confSwitchFound = false;
        CompilationOutputReporter outputReporter = getOutputReporter();

        MultiCommandShell shell = new MultiCommandShell(newArgs, this, outputReporter);
        shell.addToolJob(new RegisterToolJob(this, shell, outputReporter));
        shell.addToolJob(new StartToolJob(this, shell, outputReporter));
        shell.addToolJob(new EnhanceToolJob(this, shell, outputReporter));
        shell.addToolJob(new com.midaza.tools.jdepend.DependToolJob(this, shell, outputReporter));
        shell.addToolJob(new com.midaza.tools.jdepend.WhichToolJob(this, shell, outputReporter));
        shell.addToolJob(new com.midaza.tools.jdepend.InheritToolJob(this, shell, outputReporter));
        shell.addToolJob(new com.midaza.tools.jdepend.FieldsToolJob(this, shell, outputReporter));
        shell.addToolJob(new com.midaza.tools.jdepend.JarHelperToolJob(this, shell, outputReporter));
        shell.addToolJob(new com.midaza.tools.deploy.DeployToolJob(this, shell, outputReporter));
        shell.addToolJob(new SizeInfoToolJob(this, shell, outputReporter));
        shell.addToolJob(ToolkitToolJob.browser(this, outputReporter));
        shell.addToolJob(ToolkitToolJob.optionsEditor(this, outputReporter));

        // Initialize the version-stuff.
        try {
            VersionInfo info = Version.getVersionInfo();
            // display the version number and the additional copyright text
            String copyRight = com.midaza.product.Product.get().additionalCopyright();
            if (copyRight.length() > 0) // if any, append a newline
                copyRight += '\n';
            String expandedVersionLine = MessageTemplate.PTJ_STARTUP_WITH_VERSION.getExpandedMessage(info.getVersionNumberAsString(), null, null);
            outputReporter.report(expandedVersionLine);
            // display the copyright
            outputReporter.report(MessageTemplate.PTJ_STARTUP_COPYRIGHT.getExpandedMessage(copyRight, null, null));
        }
        catch (VersionException e) {
            // Version errors bypass the reporter and exit with code 1.
            System.out.println();
            System.out.println();
            System.err.println("Fatal: " + e.getMessage());
            throw new SystemExitException(1);
        }
        // check if compile errors have occured and if yes raise an exception.
        int errno = outputReporter.getNumberOfCompilationErrors();
        if (errno != 0)
            throw new SystemExitException(errno);

        // Run the registered tool jobs.
        try {
            shell.run();
        }
        catch (RegisterToolJob.RegistrationChangesVerificationException e) {
            // Ask the user to run the registration once more.
            outputReporter.report(MessageTemplate.REGISTER_REGISTER_CHANGES.getExpandedMessage(null, null, null));
            throw new SystemExitException(1);
        }
        catch (ReturnValueException e) {
            outputReporter.report(e);
            // The job chooses the exit code itself here.
            throw new SystemExitException(e.getRetVal());
        }
        catch (PtJxRuntimeException e) {
            outputReporter.report(e);
            throw new SystemExitException(1);
        }

        // check if compile errors have occured and if yes raise an exception.
        errno = outputReporter.getNumberOfCompilationErrors();
        if (errno != 0)
            throw new SystemExitException(errno);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.util.app.GenericApplication#usage(boolean)
     */
    public void usage(boolean applicationError) {
        if (!applicationError)
            System.out.println(MessageTemplate.PTJ_USAGE_TEXT.getExpandedMessage(null, null, null));

    }
}
