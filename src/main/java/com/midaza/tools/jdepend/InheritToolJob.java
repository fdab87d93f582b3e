/*
 * Implements the -inherit job. After preExecute has built the class path, execute walks all named
 * classes in one visitSuper pass. Its filter includes every class, and it prints an indented tree
 * with interfaces and type info but no fields. Only -filenames is recognized, and any other token
 * is pushed back for other parsers.
 */
package com.midaza.tools.jdepend;

import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.bytecode.ClassNameAppendIterator;

public class InheritToolJob extends AbstractToolJob {

  private static String SWITCH = "-inherit";
  private boolean physicalSwitch = false;

  public InheritToolJob(
    ClassesCommandShell invokingClassesShell,
    MultiCommandShell invokingCommandShell,
    CompilationOutputReporter outputReporter) {
    super(invokingClassesShell, invokingCommandShell, outputReporter);
  }

  public void digestNextSwitch(PushbackIterator stringIterator)
    throws ArgumentParsingException {
    String nextString = stringIterator.next();

    if (nextString.equalsIgnoreCase(PHYSICAL_SWITCH)) {
      physicalSwitch = true;

    } else {
      stringIterator.pushback();
    }

  }

  public void execute() {
    ClassNameFilter filter = new ClassNameFilter() {
      public int matches(String s) {
        return INCLUDE;
      }
    };

    DependencyIndentOutput inherit =
      new DependencyIndentOutput(physicalSwitch, filter, false, true, true);

    // All names go into one iterator and one printer. Back-reference numbers are therefore shared
    // across classes, unlike FieldsToolJob, which uses a printer per class.
    ClassNameAppendIterator classNameAppendIterator =
      new ClassNameAppendIterator(invokingClassesShell.getClassNames());

    // The recursion flag is always false here. FieldsToolJob is the job that exposes it as
    // -recursive.
    classPath.visitSuper(inherit, classNameAppendIterator, false);
  }

  public boolean isCmdLineSwitch(String pushedSwitch) {
    return pushedSwitch.equalsIgnoreCase(SWITCH);
  }

  /**
   * Usage is printed to ps, which is System.out, followed by the expanded explanation message.
   */
  public void usage() {
    ps.println(
      SWITCH
        + " <CLASSNAMES>");
    ps.println(
      MessageTemplate.PTJ_INHERIT_EXPLANATION
        .getExpandedMessage(null, null, null));
  }
}
