/*
 * Collects the classes reached from the named classes in a dependency walk over the class path,
 * and prints them one per line in sorted order. Command-line switches load an exclude list and a
 * nomatch list from files, and choose between dotted names and slash paths ending in .class.
 * During the walk the JarMaker visitor fills the shared used set and skips excluded classes.
 * execute then prints either every used class or, when a nomatch list was given, only the listed
 * classes that were never reached. Switches must be digested before execute runs, because the
 * visitor and execute read the sets those switches fill.
 */
package com.midaza.tools.jdepend;

import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.bytecode.ClassFile;
import com.midaza.tools.util.bytecode.DependencyGraphFieldPoolVisitor;
import com.midaza.tools.util.bytecode.FieldInfo;
import com.midaza.tools.util.bytecode.FieldPool;
import com.midaza.tools.util.bytecode.InterfacePool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class JarHelperToolJob extends AbstractToolJob {

  private static final String SWITCH = "-jarhelper";
  private static final String EXCLUDE_FROM_FILE = "-exclude";
  private static final String NOMATCH_FROM_FILE = "-nomatch";
  private static final String FILE_FORMAT = "-fileformat";

  Set excludes = new TreeSet();
  Set nomatch = new TreeSet();
  boolean fileFormat;

  /**
   * Consumes one argument. A filename switch also consumes the argument after it, and throws if
   * none follows. An unrecognised argument is pushed back unread, so it remains for the next
   * reader.
   */
  public void digestNextSwitch(PushbackIterator pi) throws ArgumentParsingException {
    String arg = (String) pi.next();
    if (arg.equalsIgnoreCase(EXCLUDE_FROM_FILE)) {
      if (pi.hasNext()) {
        readLinesFromFile((String) pi.next(), excludes);
      } else {
        throw new ArgumentParsingException(arg);
      }
    } else if (arg.equalsIgnoreCase(NOMATCH_FROM_FILE)) {
      if (pi.hasNext()) {
        readLinesFromFile((String) pi.next(), nomatch);
      } else {
        throw new ArgumentParsingException(arg);
      }
    } else if (arg.equalsIgnoreCase(FILE_FORMAT)) {
      fileFormat = true;
    } else {
      pi.pushback();
    }
  }

  /**
   * Classes reached by the walk, kept sorted by Comp's string order; JarMaker writes this set and
   * execute reads it.
   */
  Set used = new TreeSet();

  class JarMaker implements DependencyGraphFieldPoolVisitor {

    public void onBreak() {
    }

    /**
     * Returns true only the first time a class that is not excluded is seen. Excluded and repeated
     * classes return false and are not added again.
     */
    public boolean onClass(ClassFile classFile) {
      Comp comp = new Comp(classFile.getFullName());
      if (excludes.contains(comp)) {
        // excluded.
        return false;
      }
      if (used.contains(comp)) {
        //already used
        return false;
      } else {
        used.add(comp);
      }
      return true;
    }

    public void onEnd(ClassFile classFile) {
    }

    public void onEnd(FieldPool pool) {
    }

    public void onFieldInfo(FieldInfo fInfo) {
    }

    public void onFinished() {
    }

    public boolean onStart(FieldPool pool) {
      return true;
    }

    public boolean onStart(InterfacePool pool) {
      return true;
    }

    public void onClassNotFound(String className, String context) {
    }

    public void onSecondVisitClass(String name) {
    }
  }

  public JarHelperToolJob(ClassesCommandShell classSh, MultiCommandShell mainSh,
      CompilationOutputReporter out) {
    super(classSh, mainSh, out);
  }

  public void execute() {
    JarMaker jm = new JarMaker();
    classPath.visitDepend(jm, invokingClassesShell.getClassNames(), "JarHelperToolJob");

    // With a nomatch list, this reports the listed classes the walk never reached. For example,
    // nomatch {a.A, b.B} with used {a.A} prints only b.B.
    if (nomatch.size() > 0) {
      for (Iterator it = nomatch.iterator(); it.hasNext();) {
        Comp comp = (Comp) it.next();
        if(!used.contains(comp)) {
          print(comp);
        }
      }
    } else {
      for (Iterator it = used.iterator(); it.hasNext();) {
        Comp comp = (Comp) it.next();
        print(comp);
      }
    }
  }

  static PrintStream ps = System.out;

  public boolean isCmdLineSwitch(String arg) {
    return arg.equalsIgnoreCase(SWITCH);
  }

  private void print(Comp comp){
    if (fileFormat) {
      // For example, com.x.Foo prints as com/x/Foo.class.
      String x = comp.x.replace('.', '/');
      ps.println(x + ".class");
    } else {
      ps.println(comp.x);
    }
  }
  public void readLinesFromFile(String filename, Set set) {
    try{
      File f=new File(filename);
      BufferedReader br=new BufferedReader(new FileReader(f));
      while (br.ready()){
        String x=br.readLine() ;
        if (x==null) break;

        // Cuts at the first .class and turns slashes into dots, so com/x/Foo.class is stored as
        // com.x.Foo; lines without .class are stored unchanged.
        int inx=x.indexOf(".class");
        if (inx>=0) x=x.substring(0,inx).replace('/','.');
       set.add(new Comp(x));
      }
      br.close();
    } catch (IOException ioe){
      // On an IOException the set keeps the lines read so far.
      outputReporter.report(ioe);
    }

  }
  public void usage() {
    ps.println(SWITCH + " [" + EXCLUDE_FROM_FILE + " filename ] classname1 classname2 ... ");
    ps.println(MessageTemplate.PTJ_DEPEND_EXPLANATION.getExpandedMessage(null,null,null));
  }

  /**
   * Wraps a class name. Ordering, equality and hash all follow the plain string, so TreeSet
   * lookups match equal names.
   */
  static class Comp
      implements Comparable {

    private String x;

    Comp(String x) {
      this.x = x;
    }

    public int compareTo(Object o) {
      return x.compareTo(((Comp)o).x);
      }

    public boolean equals(Object obj) {
      return obj instanceof Comp && x.equals(((Comp) obj).x);
    }

    public int hashCode() {
      return x.hashCode();
    }

    public String toString() {
      return x;
    }
  }

}
