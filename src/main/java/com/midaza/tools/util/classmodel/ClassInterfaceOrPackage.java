/*
 * Holds a dotted name split into a parent part and a short name, shared by classes, interfaces and
 * packages. Equality and hashing both go through toString, which is the full dotted name. So any
 * two instances with the same full name are equal, a ClassOrInterface and a Package included.
 */
package com.midaza.tools.util.classmodel;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class ClassInterfaceOrPackage {
    
    private String parent;
    private String shortName;

    public ClassInterfaceOrPackage(String fullName) {
        String fullName_=fullName.replace('/','.');
        int pos=fullName_.lastIndexOf('.');
        if(pos>=0) {
            parent=fullName_.substring(0, pos);
        } else {
            parent="";
        }
        // For "com/x/Foo" the slashes become dots and pos is the last dot, so parent is "com.x"
        // and shortName is "Foo". With no dot, pos is -1 and the whole name becomes shortName.
        shortName=fullName_.substring(pos+1, fullName_.length());
    }
    
    public ClassInterfaceOrPackage(String parent, String name) {
        this.parent=parent;
        this.shortName=name;
    }
    
    public boolean equals(Object o) {
        if(o==null) {
            return false;
        }
        return toString().equals(o.toString());
    }
    
    /**
     * Returns name of class/interface/package with package name as prefix,
     * separated by '.'.
     */
    public String getFullName() {
        String prefix;
        // A null or empty parent marks a top-level name, so no leading dot is added.
        if(parent==null || parent.equals("")) {
            prefix="";
        } else {
            prefix=parent+".";
        }
        return prefix+shortName;
    }
    
    public String getJavaName() {
        return getFullName().replace('.', '/');
    }

    public String getShortName() {
        return shortName;
    }
    
    public int hashCode() {
        return toString().hashCode();
    }
    
    /**
     * Yields the parent's segments one at a time, for example "com" then "x" for the parent
     * "com.x".
     */
    public Enumeration splitParentName() {
        return new StringTokenizer(parent, ".");
    }
    
    public String toString() {
        return getFullName();
    }

}
