package com.midaza.tools.util.classmodel;

public class Package extends ClassInterfaceOrPackage {

    public Package(String fullName) {
        super(fullName);
    }
    
    /**
     * For example, parent "com.midaza" with name "tools" gives "com.midaza.tools".
     */
    public Package(Package parent, String name) {
        this(parent.getFullName(), name);
    }
    
    public Package(String parent, String name) {
        super(parent, name);
    }

}
