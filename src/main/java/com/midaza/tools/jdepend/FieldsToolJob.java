/*
 * Implements the -fields job. For each class name given, it builds a new DependencyIndentOutput
 * with fields and type info on and interfaces off, then walks the class with classPath.visitSuper
 * and passes the -recursive flag through. A separator line is printed after each class. Classes
 * that the current Binding marks as special are excluded completely. classPath comes from
 * preExecute, which must run first.
 */
package com.midaza.tools.jdepend;

import com.midaza.rt.util.binding.Binding;
import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.bytecode.ClassNameAppendIterator;

public class FieldsToolJob extends AbstractToolJob  {

  private static String SWITCH = "-fields";
  private static String RECURSIVE_SWITCH = "-recursive";
  
  private boolean physicalSwitch = false;
  private boolean recursiveSwitch = false;

  public FieldsToolJob(
    ClassesCommandShell invokingClassesShell,
    MultiCommandShell invokingCommandShell,
    CompilationOutputReporter outputReporter) {
    super(invokingClassesShell, invokingCommandShell, outputReporter);
  }

  public void digestNextSwitch(PushbackIterator stringIterator)
    throws ArgumentParsingException {
    String nextString = stringIterator.next();

    // PHYSICAL_SWITCH is the constant inherited from AbstractToolJob. Any other token is pushed
    // back for other parsers.
    if (nextString.equalsIgnoreCase(PHYSICAL_SWITCH)) {
      physicalSwitch = true;

    } else if (nextString.equalsIgnoreCase(RECURSIVE_SWITCH)) {
      recursiveSwitch = true;
      
    } else {
      stringIterator.pushback();
    }

  }

  public void execute() {
    // The Binding is fetched once, so the filter uses the same binding for every class in the
    // loop.
    final Binding binding = Binding.current();
    
    ClassNameFilter filter = new ClassNameFilter() {
      public int matches(String className) {
        // ignore special classes
        return binding.isSpecialClass(className) ? EXCLUDE_COMPLETELY : INCLUDE;
      }
    };

    String[] classNames = invokingClassesShell.getClassNames();
    for (int i = 0; i < classNames.length; i++) {
      // A new printer for each class makes back-reference numbering restart at 1 for each class.
      DependencyIndentOutput output =
        new DependencyIndentOutput(physicalSwitch, filter, true, false, true);
  
      ClassNameAppendIterator classNameAppendIterator =
        new ClassNameAppendIterator(classNames[i]);
  
      classPath.visitSuper(output, classNameAppendIterator, recursiveSwitch);
      // Written directly to System.out, which is also the stream IndentOutputer prints the tree
      // to.
      System.out.println("===========================");
    }
  }

  public boolean isCmdLineSwitch(String pushedSwitch) {
    return pushedSwitch.equalsIgnoreCase(SWITCH);
  }

  public void usage() {
    // Usage goes through the reporter, whereas InheritToolJob and DependToolJob print theirs to
    // ps.
    outputReporter.report(MessageTemplate.PTJ_USAGE_FIELDS.getExpandedMessage(null, null, null));
  }

}
