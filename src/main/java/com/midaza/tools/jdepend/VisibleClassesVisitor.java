/*
 * Sorts each class file met during a class path walk into one of four sets: files whose class info
 * names the class the file implies, repeats of such a class, files whose names disagree, and files
 * that could not be read. It also counts every class file visited and records the path entries
 * reported as missing. Callers read the results through the getters after the walk, and the
 * getters return the live collections.
 */
package com.midaza.tools.jdepend;

import com.midaza.tools.util.bytecode.ClassFile;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.ClassPathVisitorAdapter;
import com.midaza.tools.util.bytecode.InvalidClassFileException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class VisibleClassesVisitor extends ClassPathVisitorAdapter {
  static boolean DEBUG = false;
  private Set visibleClassInfos;
  private Set hiddenClassInfos;
  private Set incorrectlyNamedClassInfos;
  private Set unreadableClassFiles;
  private List missingEnhancePathEntries;
  private int noOfClasses;
  public VisibleClassesVisitor() {
    visibleClassInfos = new HashSet();
    hiddenClassInfos = new HashSet();
    incorrectlyNamedClassInfos = new HashSet();
    unreadableClassFiles = new HashSet();
    missingEnhancePathEntries = new Vector();
  }
  public Set getHiddenClassInfos(){
    return hiddenClassInfos;
  }
  public Set getMisplacedClassInfos(){
    return incorrectlyNamedClassInfos;
  }
  public List getMissingEnhancePathEntries(){
    return missingEnhancePathEntries;
  }
  public int getNoOfClasses(){
    return noOfClasses;
  }
  public Set getVisibleClassInfos() {
    return visibleClassInfos;
  }
  public void onClassFile(ClassFile classFile) {
    String name=classFile.getFullName();
    // The dotted name becomes the slash form, e.g. a.b.C becomes a/b/C, which is compared with the
    // class info's name below.
    name=name.replace('.','/');
    // Counted before reading, so unreadable files are included in the total.
    noOfClasses++;
    if(DEBUG)System.out.println("++ visiting file: "+name);
    ClassInfo classInfo=null;
    try{
      classInfo=classFile.getClassInfo();
    }catch(IOException invalidClassFile){
      unreadableClassFiles.add(classFile);
      System.err.println("cannot read: "+name+", "+invalidClassFile);
      return;
    }catch(InvalidClassFileException invalidClassFile){
      unreadableClassFiles.add(classFile);
      System.err.println("InvalidClassFileException: "+name+", "+invalidClassFile);
      return;
    }
    // If a class info equal to this one is already visible, the earlier one stays visible and this
    // one is recorded as hidden.
    if (name.equals(classInfo.getClassName())){
      // name is correct
      if (visibleClassInfos.contains(classInfo)){
        // got a hidden class
        hiddenClassInfos.add(classInfo);
      } else {
        visibleClassInfos.add(classInfo);
        //information on for this file available
      }
    } else {
      // file is not correct in this.path
      incorrectlyNamedClassInfos.add(classInfo);
    }

  }
  public boolean onElement(File path) {
    if(DEBUG)System.out.println("Visible Classes Visitor visits element: "+path);
    return true;
  }
  public void onElementEnd() {
  }
  public void onEntryNotFound(File path,String name) {
    System.err.println("On '"+path+"': "+name);
    // Every report is appended, so a path reported twice appears twice.
    missingEnhancePathEntries.add(path);
  }
  public boolean onPackage(String name) {
    return true;
  }
  public void onPackageEnd() {
  }
}
