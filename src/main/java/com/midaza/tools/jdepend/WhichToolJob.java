/*
 * Reports, for each class name held by the invoking classes shell, the class path container that
 * holds it, or a not-found message when the lookup throws FileNotFoundException. It takes no extra
 * switches, so digestNextSwitch consumes nothing.
 */
package com.midaza.tools.jdepend;

import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.bytecode.ClassFile;

import java.io.FileNotFoundException;

public class WhichToolJob extends AbstractToolJob {
  static String SWITCH = "-which";
  public WhichToolJob(ClassesCommandShell classSh,MultiCommandShell mainSh,
      CompilationOutputReporter out){
    super(classSh,mainSh,out);
  }
  public void digestNextSwitch(PushbackIterator cmdLine) {
  }
  public void execute() {
    String[] cNames = invokingClassesShell.getClassNames();
    for (int i=0; i < cNames.length; i++) {
      try {
        // A failed lookup prints its message and the loop moves on to the next name.
        ClassFile classFile = classPath.getFileByClassName(cNames [i]);
        ps.println(MessageTemplate.PTJ_WHICH_IN.getExpandedMessage(cNames[i],
            classFile.getContainer(),null));
      } catch (FileNotFoundException fnf){
        ps.println(MessageTemplate.PTJ_WHICH_NOT_FOUND.getExpandedMessage(cNames[i],null,null));
      }
    }
  }
  public boolean isCmdLineSwitch(String arg) {
    return arg.equalsIgnoreCase(SWITCH);
  }
  public void usage() {
    ps.println(SWITCH + " <CLASSNAMES>");
    ps.println(MessageTemplate.PTJ_WHICH_EXPLANATION.getExpandedMessage(null,null,null));
  }
}
