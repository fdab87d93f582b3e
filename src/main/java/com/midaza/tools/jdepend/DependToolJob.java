/*
 * Implements the -depend job. digestNextSwitch consumes its options one token at a time, then
 * execute walks the dependency graph of the named classes over the class path and prints it as an
 * indented tree through DependencyIndentOutput. The -exclude and -zap prefixes become a
 * ClassNameFilter. The -unreachable, -hidden and -misplaced checks, or -complete for all three,
 * first scan the whole class path and hand the resulting sets to the printer. If a check is on and
 * the printer's problem count is nonzero, execute ends with ClassPathCheckException.
 */
package com.midaza.tools.jdepend;

import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.ptjx.ReturnValueException;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;

public class DependToolJob extends AbstractToolJob {

  private static final String SWITCH = "-depend";

  public DependToolJob(
    ClassesCommandShell invokingClassesShell,
    MultiCommandShell invokingCommandShell,
    CompilationOutputReporter outputReporter) {
    super(invokingClassesShell, invokingCommandShell, outputReporter);
  }

  /**
   * Hides the inherited PHYSICAL_SWITCH with the same value. debug and ps below likewise hide the
   * AbstractToolJob statics.
   */
  static final String PHYSICAL_SWITCH = "-filenames";
  static final String EXCLUDE_PACKAGE_SWITCH = "-exclude";
  static final String EXCLUDE_COMPLETELY_SWITCH = "-zap";
  static final String COMPLETE_CHECK_SWITCH = "-complete";
  static final String SUPERFLOUS_SWITCH = "-unreachable";
  static final String MISPLACED_SWITCH = "-misplaced";
  static final String HIDDEN_SWITCH = "-hidden";

  static boolean debug = true;
  static PrintStream ps = System.out;

  private boolean physicalSwitch = false;
  private boolean superflousSwitch = false;
  private boolean misplacedSwitch = false;
  private boolean hiddenSwitch = false;

  /**
   * Prefixes are stored as typed, in dotted form, and are converted only when execute runs.
   */
  private Vector completeExcludeVector = new Vector();
  private Vector succExcludeVector = new Vector();

  /**
   * Turns dotted prefixes into slash form, e.g. "com.midaza" becomes "com/midaza", for the startsWith
   * checks in the filter.
   */
  private static String[] asStringArray(Vector v) {
    /* Convert '.' to '/' notation */
    String[] stringArray = new String[v.size()];
    int i = 0;

    for (Iterator iter = v.iterator(); iter.hasNext();) {
      stringArray[i++] = ((String)iter.next()).replace('.', '/');
    }

    return stringArray;
  }

  public void digestNextSwitch(PushbackIterator stringIterator)
    throws ArgumentParsingException {
    // Each call consumes one token, or two for -exclude and -zap. An unrecognized token is pushed
    // back so the caller can pass it to other parsing.
    String nextString = stringIterator.next();

    if (nextString.equalsIgnoreCase(PHYSICAL_SWITCH)) {
      physicalSwitch = true;

    } else if (nextString.equalsIgnoreCase(EXCLUDE_PACKAGE_SWITCH)) {
      // A trailing -exclude with no prefix after it fails with an exception naming the switch. The
      // same holds for -zap below.
      if (stringIterator.hasNext()) {
        succExcludeVector.addElement(stringIterator.next());
      } else {
        throw new ArgumentParsingException(nextString);
      }

    } else if (nextString.equalsIgnoreCase(EXCLUDE_COMPLETELY_SWITCH)) {
      if (stringIterator.hasNext()) {
        completeExcludeVector.addElement(stringIterator.next());
      } else {
        throw new ArgumentParsingException(nextString);
      }
    } else if (nextString.equalsIgnoreCase(SUPERFLOUS_SWITCH)) {
      superflousSwitch = true;

    } else if (nextString.equalsIgnoreCase(MISPLACED_SWITCH)) {
      misplacedSwitch = true;

    } else if (nextString.equalsIgnoreCase(HIDDEN_SWITCH)) {
      hiddenSwitch = true;

    } else if (nextString.equalsIgnoreCase(COMPLETE_CHECK_SWITCH)) {
      // -complete turns on all three checks at once. Giving it together with the individual
      // switches changes nothing.
      hiddenSwitch = misplacedSwitch = superflousSwitch = true;

    } else {
      stringIterator.pushback();
    }

  }

  public void execute() {

    /* Get Exclude Names  and create an Exclude Class Visitor */

    final String[] succExcludeArray = asStringArray(succExcludeVector);
    final String[] completeExcludeArray =
      asStringArray(completeExcludeVector);

    // -zap prefixes are checked before -exclude, so a name matching both is excluded completely.
    // This is a plain prefix test, so "com/midaza" also matches "com/poetry".
    ClassNameFilter excludeFilter = new ClassNameFilter() {
      // No separator is required after a prefix, so "com/midaza" matches "com/midazax/A" as well
      // as "com/midaza/A". With no -zap and no -exclude given, every name is INCLUDE.
      public int matches(String s) {
        for (int i = 0; i < completeExcludeArray.length; i++)
          if (s.startsWith(completeExcludeArray[i]))
            return EXCLUDE_COMPLETELY;
        for (int i = 0; i < succExcludeArray.length; i++)
          if (s.startsWith(succExcludeArray[i]))
            return EXCLUDE_SUCCESSORS;
        return INCLUDE;
      }
    };

    // Arguments: no fields, interfaces on, no type info.
    DependencyIndentOutput depend =
      new DependencyIndentOutput(
        physicalSwitch,
        excludeFilter,
        false,
        true,
        false);

    // The full class-path scan runs only when at least one check needs its results.
    if (superflousSwitch || hiddenSwitch || misplacedSwitch) {
      /* output all classes in the classpath to see which are not used anyway */
      VisibleClassesVisitor classesVisitor = new VisibleClassesVisitor();
      classPath.visit(classesVisitor);
      if (superflousSwitch) {
        // The visible set is handed over by reference. DependencyIndentOutput removes each class
        // it reaches, so the classes left afterwards are the unreachable ones.
        depend.setVisibleClasses(classesVisitor.getVisibleClassInfos());
      }
      if (hiddenSwitch) {
        depend.setHiddenClasses(classesVisitor.getHiddenClassInfos());
      }
      if (misplacedSwitch) {
        depend.setMisplacedClasses(classesVisitor.getMisplacedClassInfos());
      }
    }
    classPath.visitDepend(
      depend,
      invokingClassesShell.getClassNames(),
      "DependToolJob");
    // The count adds missing classes to the check sets. For example, 2 missing classes plus 1
    // unreachable class gives 3.
    int returnValue = depend.getReturnValue();
    // Missing classes alone do not throw unless at least one check switch was given.
    if (returnValue != 0 && (superflousSwitch || hiddenSwitch
      || misplacedSwitch)) {
      throw new ClassPathCheckException(returnValue);
    }
  }

  public boolean isCmdLineSwitch(String pushedSwitch) {
    return pushedSwitch.equalsIgnoreCase(SWITCH);

  }

  public void usage() {
    ps.println(
      "-depend [-filenames] [-exclude <PACKAGE_PREFIX>] [-zap <PACKAGE_PREFIX>] [-complete | [ -unreachable|-hidden|-misplaced] ] classname1 classname2 ... ");
    ps.println(
      MessageTemplate.PTJ_DEPEND_EXPLANATION.getExpandedMessage(
          null, null, null));
  }
  /**
   * Passes the problem count to ReturnValueException together with a fixed message.
   */
  static class ClassPathCheckException extends ReturnValueException {
    ClassPathCheckException(int i) {
      super("Found possible inconsistencies in the ClassPath", i);
    }
  }

}
