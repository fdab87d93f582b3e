/*
 * Visitor that the class path's graph walks call back into. It prints each reached class as one
 * indented, numbered line, and can also print the class's non-static fields. onClass raises the
 * indent level, and onEnd(ClassFile) lowers it. A class met again is printed as a back reference.
 * Classes that cannot be found are collected as missing. The optional unused, hidden and misplaced
 * sets are injected through the setters before the walk. onFinished then prints each non-empty set
 * to System.err, and getReturnValue adds up their sizes.
 */
package com.midaza.tools.jdepend;

import com.midaza.tools.util.bytecode.ClassFile;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.DependencyGraphFieldPoolVisitor;
import com.midaza.tools.util.bytecode.FieldInfo;
import com.midaza.tools.util.bytecode.FieldPool;
import com.midaza.tools.util.bytecode.InterfacePool;
import com.midaza.tools.util.bytecode.InvalidClassFileException;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DependencyIndentOutput implements DependencyGraphFieldPoolVisitor {

  static boolean debug = false;

  private BackReferenceIndentOutputer output =
    new BackReferenceIndentOutputer();

  private ClassNameFilter classFilter;

  private boolean printPhysicalNames;

  private boolean includeFields;
  private boolean includeInterfaces;
  private boolean printTypeInfo;
  private boolean stepDownFieldClasses = true;
  private static String FIELD_PREFIX = "- ";
  private static String CLASS_PREFIX = "* ";
  private static String BREAK_LINE = "---------------------";

  /**
   * These three sets stay null unless the matching setter is called. missingClasses always exists
   * and fills as onClassNotFound runs.
   */
  private Set nonUsedClasses;
  private Set hiddenClasses;
  private Set misplacedClasses;
  private Set missingClasses = new HashSet();

  // static fields are not printed
  private int accessMask = Modifier.STATIC;

  /**
   * This class outputs a dependency-tree of classes.
   */
  public DependencyIndentOutput(
    boolean printPhysicalNames,
    ClassNameFilter classFilter,
    boolean fields,
    boolean interfaces,
    boolean printTypeInfo)
    {
    this.classFilter = classFilter;
    this.printPhysicalNames = printPhysicalNames;
    this.includeFields = fields;
    this.includeInterfaces = interfaces;
    this.printTypeInfo = printTypeInfo;
  }

  /**
   * A null set contributes nothing. For example, 1 missing class with 2 entries left in the unused
   * set returns 3.
   */
  public int getReturnValue() {
    int v = 0;
    if (nonUsedClasses != null)
      v += nonUsedClasses.size();
    if (hiddenClasses != null)
      v += hiddenClasses.size();
    if (missingClasses != null)
      v += missingClasses.size();
    if (misplacedClasses != null)
      v += misplacedClasses.size();
    return v;
  }

  /**
   * Walks the classes named in args with a filter that includes everything, and prints physical
   * container names.
   */
  public static void main(String[] args) {
    new ClassPath().visitDepend(
      new DependencyIndentOutput(
        true,
        new ClassNameFilter() {
      public int matches(String s) {
            return ClassNameFilter.INCLUDE;
      }
    },
        false,
        true,
        false
        ),
      args,
      "DependencyIndentOutput");
  }

  public void onBreak() {
    output.println(BREAK_LINE);
  }

  public boolean onClass(ClassFile file) {
    // The level is raised before any early return, including exclusions and read failures.
    output.incLevel();
    try {
      ClassInfo ci = file.getClassInfo();
      String className = ci.getClassName();
      int classMatch = classFilter.matches(className);

      // A completely excluded class is not numbered, not printed, and not removed from the unused
      // set.
      if (classMatch == ClassNameFilter.EXCLUDE_COMPLETELY) {
        return false;
      }

      // Removing a reached class leaves only the unreached classes in the set for the UNUSED
      // report.
      if (nonUsedClasses != null)
        nonUsedClasses.remove(ci);

      // Must come before labeledPrintln, which reads this number.
      output.remember(className);

      String physicalName =
        printPhysicalNames
          ? " (in: " + file.getContainer() + ")"
          : "";

      String prefix = CLASS_PREFIX;

      if (printTypeInfo) {
        ci = file.getClassInfo();
        // For example, CLASS_PREFIX plus " class " gives "*  class ".
        if (ci.isInterface())
          prefix += " interface ";
        else if (ci.isAbstract())
          prefix += " abstract class ";
        else
          prefix += " class ";
      }

      // Classes matching EXCLUDE_SUCCESSORS are still printed. Only the false returned below stops
      // the walk from going below them.
      output.labeledPrintln(className, prefix, physicalName);
      if (classMatch == ClassNameFilter.EXCLUDE_SUCCESSORS) {
        return false;
      }
      return true;

    } catch (IOException e) {
      // Read and format errors are printed inline in the tree and end descent by returning false.
      output.println(
        "Problems reading: " + file.getFullPath() + ": " + e);
      return false;
    } catch (InvalidClassFileException ice) {
      output.println(
        "Improper class file format: "
          + file.getFullPath()
          + ": "
          + ice.getMessage());
      return false;
    }

  }

  /**
   * A missing name is numbered and printed with a NOT FOUND label. The set holds names, so a class
   * that is missing from several referrers counts once in getReturnValue.
   */
  public void onClassNotFound(String nonExistentClass, String referingClass) {
    int classMatch = classFilter.matches(nonExistentClass);

    if (classMatch == ClassNameFilter.EXCLUDE_COMPLETELY)
      return;

    output.remember(nonExistentClass);
    output.labeledPrintln(nonExistentClass, " NOT FOUND");
    missingClasses.add(nonExistentClass);
  }

  /**
   * at the end of class, including all referenced classes
   */
  public void onEnd(ClassFile file) {
    output.decLevel();
  }

  public void onEnd(FieldPool pool) {
    /* last field was printed */
  }

  public void onFieldInfo(FieldInfo fieldInfo) {
    // accessMask is Modifier.STATIC, so any field with the static flag is skipped.
    if ((fieldInfo.getAccessFlags() & accessMask) != 0)
      return;

    String fullAccessString = fieldInfo.getFullAccessString();
    // The space is added only for a non-empty access string. A field with no modifiers prints as
    // "- int count" instead of having a double space.
    if (!fullAccessString.equals(""))
      fullAccessString += " ";
    output.println(
      FIELD_PREFIX
        + fullAccessString
        + fieldInfo.getTypeName()
        + " "
        + fieldInfo.getName());
  }

  public void onFinished() {
    printSet(missingClasses, "The following classes are missing:", "MISSING:   ");
    printSet(nonUsedClasses, "The following classes seem not to be used:", "UNUSED:    ");
    printSet(hiddenClasses, "The following classes are twice in the classpath:", "DOUBLE:    ");
    printSet(misplacedClasses, "The following classes have wrong package names", "MISPLACED: ");
  }

  /**
   * The back reference is printed one level deeper than the current class, and the level is
   * restored right after.
   */
  public void onSecondVisitClass(String className) {
    int classMatch = classFilter.matches(className);
    if (classMatch == ClassNameFilter.EXCLUDE_COMPLETELY)
      return;

    output.incLevel();
    output.backRefPrintln(className);
    output.decLevel();
  }

  public boolean onStart(FieldPool pool) {
    return includeFields;
  }

  public boolean onStart(InterfacePool pool) {
    return includeInterfaces;
  }

  public void onVisited() {

  }

  /**
   * Problem lists go to System.err, not to the tree's stream. ClassInfo entries show the class
   * name and optionally its container. Anything else, such as the missing-class name strings,
   * prints through toString.
   */
  private void printIterator(Iterator iter, String descriptionString, String prefix) {
    System.err.println("--- " + descriptionString);
    while (iter.hasNext()) {
      Object next = iter.next();
      if (next instanceof ClassInfo) {
        ClassInfo classInfo = (ClassInfo)next;
        String physicalName = printPhysicalNames
          ? " (in: " + classInfo.getClassFile().getContainer() +")"
          : "" ;

        System.err.println(prefix + classInfo.getClassName() + physicalName);
      } else {
        System.err.println(prefix + next);
      }
    }
  }

  private void printSet(Set set, String descriptionString, String prefix) {
    // A null set means the check was not requested.
    if (set == null || set.isEmpty()) return;
    printIterator(set.iterator(), descriptionString, prefix);
  }

  public void setHiddenClasses(Set set) {
    this.hiddenClasses = set;
  }

  public void setMisplacedClasses(Set set) {
    this.misplacedClasses = set;
  }
  /**
   * The caller's set is kept, not copied, and shrinks as onClass removes the classes it reaches.
   */
  public void setVisibleClasses(Set set) {
    this.nonUsedClasses = set;
  }

}
