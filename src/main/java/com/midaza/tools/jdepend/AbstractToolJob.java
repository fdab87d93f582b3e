/*
 * Common base for the class-analysis tool jobs. It holds the shell that supplies class names and
 * the class path string, the enclosing command shell, and the reporter. Each subclass parses its
 * own switches and prints its own usage. preExecute must run before execute, because it rejects an
 * empty class-name list and builds the classPath field that every subclass's execute walks.
 */
package com.midaza.tools.jdepend;

import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.app.ToolJob;
import com.midaza.tools.util.bytecode.ClassPath;

import java.io.PrintStream;

public abstract class AbstractToolJob implements ToolJob {

  static boolean debug = true;
  static PrintStream ps = System.out;

  protected ClassesCommandShell invokingClassesShell;

  protected MultiCommandShell invokingCommandShell;

  protected CompilationOutputReporter outputReporter;

  protected ClassPath classPath;

  /**
   * Inherited by FieldsToolJob and InheritToolJob for their -filenames check. DependToolJob
   * declares its own constant with the same value.
   */
  static String PHYSICAL_SWITCH = "-filenames";

  protected AbstractToolJob(ClassesCommandShell invokingClassesShell, MultiCommandShell invokingCommandShell,
      CompilationOutputReporter outputReporter) {
    this.invokingClassesShell = invokingClassesShell;
    this.invokingCommandShell = invokingCommandShell;
    this.outputReporter = outputReporter;
  }

  public abstract void digestNextSwitch(PushbackIterator stringIterator)
      throws ArgumentParsingException;

  public abstract void execute();

  public abstract boolean isCmdLineSwitch(String pushedSwitch);

  public void preExecute() throws InvalidUsageException {
    // The check runs before classPath is assigned, so after this exception classPath stays null
    // and execute must not be called.
    if (invokingClassesShell.getClassNames().length == 0)
      throw new InvalidUsageException(MessageTemplate.JDEPEND_NO_CLASSES.getExpandedMessage(null, null, null));

    /* Class path */
    String classPathStr = invokingClassesShell.getClassPathString();
    // With no class path string, the no-argument ClassPath constructor is used.
    classPath = (classPathStr == null)
      ? new ClassPath()
      : new ClassPath(classPathStr);
  }

  public abstract void usage();
}
