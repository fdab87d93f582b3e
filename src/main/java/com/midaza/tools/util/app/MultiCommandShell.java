/*
 * Parses command-line arguments into a queue of tool jobs and then runs them. run() first reads
 * leading switches, offering each in turn to the generic application, the shell's own switches,
 * the tool-selecting switches, and finally the current tool job; the non-switch arguments that
 * follow go to the generic application. Each tool selection appends that job to the queue. Help
 * modes or an empty queue print usage, which ends by throwing SystemExitException(2); otherwise
 * every job is pre-executed before any job is executed.
 */
package com.midaza.tools.util.app;

import java.util.Iterator;
import java.util.Vector;

public class MultiCommandShell implements Runnable {

  // The generic application
  private GenericApplication genericApplication;
  private String[] args;
  // A tool job
  private ToolJob defaultToolJob;

  // Message handling and reporting
  private CompilationOutputReporter myOutputReporter;

  /**
   * Creates a shell over the arguments passed on the command line
   * @param args the command line arguments
   * @param myOutputReporter An outputReporter that logs messages
   */
  public MultiCommandShell(String[] args, GenericApplication genericApplication, CompilationOutputReporter myOutputReporter) {
    this.genericApplication = genericApplication;
    this.args = args;
    this.myOutputReporter = myOutputReporter;
  }


  /**
   * Candidates for tool switches, matched in the order they were added; the first match wins.
   */
  private Vector possibleToolJobs = new Vector();

  // A tool job
  private ToolJob currentToolJob;

  /**
   * Jobs in selection order; a job picked twice is queued twice.
   */
  private Vector toBeDoneToolJobs = new Vector();

  public void addToolJob(ToolJob toolJob) {
    possibleToolJobs.add(toolJob);
  }

  /**
   * Set by -help; like -xhelp, it makes run print usage instead of running jobs and keeps
   * checkRestOfLine from queueing the default job.
   */
  private boolean isHelpMode;
  private boolean isXHelpMode;

  private final boolean checkArguments() throws Exception {
    CmdLineParser cmdLineParser = new CmdLineParser(args, myOutputReporter);
    // Switches come before other arguments, and if switch parsing fails the rest of the line is
    // never read.
    return this.checkSwitches(cmdLineParser) && this.checkRestOfLine(cmdLineParser);
  }

  private final boolean checkRestOfLine(CmdLineParser cmdLineParser) {
    boolean argumentDigested = false;
    while (cmdLineParser.hasNext()) {
      int remaining = cmdLineParser.remaining();
      genericApplication.digestArgument(cmdLineParser);
      // Nothing was consumed, so the argument is read here and reported; stopping depends on
      // errorArgument's answer.
      if (cmdLineParser.remaining() == remaining) {
        if (!genericApplication.errorArgument(cmdLineParser.next())) {
          return false;
        }
      }
      argumentDigested = true;
    }
    // Queues the default job only when an argument was actually present, so an empty command line
    // leaves the queue empty and run prints usage.
    if (currentToolJob == null && defaultToolJob != null && !isHelpMode && !isXHelpMode) {
      if (argumentDigested)
        setCurrentToolJob(defaultToolJob);
    }
    return true;
  }

  private final boolean checkSwitches(CmdLineParser cmdLineParser) {
    while (cmdLineParser.hasNext()) {
      int remaining = cmdLineParser.remaining();
      // The first non-switch ends this phase; the same parser then carries the rest to
      // checkRestOfLine.
      if (!cmdLineParser.nextIsSwitch()) {
        return true;
      }
      else {
        try {
          digestNextSwitch(cmdLineParser);
        }
        catch (ArgumentParsingException apx) {
          // A parsing exception always fails, whatever errorArgument returns.
          genericApplication.errorArgument(apx.getSwitch());
          return false;
        }
        if (cmdLineParser.remaining() == remaining) {
          if (!genericApplication.errorArgument(cmdLineParser.next())) {
            return false;
          }
        }
      }
    }
    return true;
  }


  /**
   * Each handler either consumes the switch or leaves the count of remaining items unchanged, and
   * that unchanged count passes the switch to the next handler.
   */
  private final void digestNextSwitch(PushbackIterator cmdLineParser) throws ArgumentParsingException {
    int remaining = cmdLineParser.remaining();
    // Give precedence for generic options
    genericApplication.digestGenericSwitch(cmdLineParser);
    // Deal with shell switches
    if (cmdLineParser.remaining() == remaining) {
      digestShellSwitch(cmdLineParser);
      if (cmdLineParser.remaining() == remaining) {
        // Deal with tool switches
        digestToolSwitch(cmdLineParser);
        if (cmdLineParser.remaining() == remaining) {
          // A switch no handler claimed selects and queues the default job, so a tool option given
          // without a tool switch goes to the default tool.
          if (currentToolJob == null && defaultToolJob != null)
            setCurrentToolJob(defaultToolJob);
          // Give it to the tool
          if (currentToolJob != null)
            currentToolJob.digestNextSwitch(cmdLineParser);
        }
      }
    }
  }


  // Switches when running inside IDE.
  private boolean runningInsideIDE;

  private void digestShellSwitch(PushbackIterator cmdLineParser) {
    String next = cmdLineParser.next();
    // Matches are case-insensitive, so "-HELP" also sets help mode.
    if (next.equalsIgnoreCase("-ide"))
      runningInsideIDE = true;
    else if (next.equalsIgnoreCase("-help"))
      isHelpMode = true;
    else if (next.equalsIgnoreCase("-xhelp"))
      isXHelpMode = true;
    else
      cmdLineParser.pushback();
  }


  private final void digestToolSwitch(PushbackIterator cmdLineParser) {
    String next = cmdLineParser.next();
    for (Iterator iter = possibleToolJobs.iterator(); iter.hasNext(); ) {
      ToolJob toolJob = (ToolJob) iter.next();
      if (toolJob.isCmdLineSwitch(next)) {
        setCurrentToolJob(toolJob);
        return;
      }
    }
    // Pushing back restores the remaining count, so the caller knows no tool claimed the switch.
    cmdLineParser.pushback();
  }

  public boolean errorArgument(String opt) {
    return genericApplication.errorArgument(opt);
  }

  private final boolean hasNoToolJobs() {
    return toBeDoneToolJobs.isEmpty();
  }

  public boolean isRunningInsideIDE() {
    return runningInsideIDE;
  }


  public void run() {
    try {
      boolean ok = checkArguments();
      if (!ok)
        return;
    }
    catch (Exception x) {
      // Only the exception's string form is kept, not the exception itself.
      throw new RuntimeException(String.valueOf(x));
    }

    if (isHelpMode) {
      usage();
      return;
    }
    if (isXHelpMode) {
      xusage();
      return;
    }
    if (hasNoToolJobs()) {
      usage();
      return;
    }
    // All pre-execution finishes before the first execute; an InvalidUsageException in this block
    // prints its message, then usage exits with code 2.
    try {
      genericApplication.preExecute();
      for (Iterator i = toBeDoneToolJobs.iterator(); i.hasNext(); ) {
        ToolJob toolJob = (ToolJob) i.next();
        genericApplication.preExecute(toolJob);
      }
      for (Iterator i = toBeDoneToolJobs.iterator(); i.hasNext(); ) {
        ToolJob toolJob = (ToolJob) i.next();
        toolJob.execute();
      }
    }
    catch (InvalidUsageException x) {
      System.err.println(x.getMessage());
      usage();
      return;
    }
  }

  /**
   * Selecting a job always queues it as well.
   */
  private final void setCurrentToolJob(ToolJob currentToolJob) {
    this.currentToolJob = currentToolJob;
    toBeDoneToolJobs.add(this.currentToolJob);
  }


  /**
   * The default job also becomes a candidate for tool-switch matching.
   */
  public void setDefaultToolJob(ToolJob defaultToolJob) {
    this.defaultToolJob = defaultToolJob;
    addToolJob(defaultToolJob);
  }

  public final Iterator toBeDoneJobs() {
    return toBeDoneToolJobs.iterator();
  }

  public void usage() {
    int size = toBeDoneToolJobs.size();
    genericApplication.usage(size > 0);
    if (size > 0) {
      for (Iterator i = toBeDoneJobs(); i.hasNext(); ) {
        ToolJob toolJob = (ToolJob) i.next();
        toolJob.usage();
      }
    }
    // Always thrown, so callers never continue past usage.
    throw new SystemExitException(2);
  }

  private void xusage() {
    // Makes the queue the candidate list itself, so usage covers every tool.
    toBeDoneToolJobs = possibleToolJobs;
    usage();
  }


}
