/*
 * Names a class or interface; its parsing, equality and formatting all come from
 * ClassInterfaceOrPackage.
 */
package com.midaza.tools.util.classmodel;

public class ClassOrInterface extends ClassInterfaceOrPackage {

    public ClassOrInterface(String fullName) {
        super(fullName);
    }
    
    public ClassOrInterface(String parent, String name) {
        super(parent, name);
    } 

}
