package com.midaza.tools.util.classmodel;

/**
 * Think of an AbstractField as a path through the class composition tree (class containment tree).  For
 * example, Panel->HandChoice->COS.  
 *
 */ 
public abstract class AbstractField {

    // field name
    private String fieldName;
    
    private int access_flags;

    // type name
    private String typeName;

    // declaring class
    private String className;

    private boolean embedded;

    protected AbstractField(String typeName, String fieldName, int access_flags, String className) {
        this.fieldName=fieldName;
        this.access_flags=access_flags;
        this.className=className;
        this.typeName=typeName;
    }

    // Important -- must consider "embedded"
    public boolean equals(Object o) {
        // Equality compares toString(), which holds the type, the full name and the "*" embedded
        // marker. The declaring class and the access flags are not part of it.
        if(o==null) {
            return false;
        } else {
            return toString().equals(o.toString());
        }
    }
    
    /** Access flags for underlying Field */
    public final int getAccessFlags() {
        return access_flags;
    }
    
    /**
     * The declaring class.
     */
    public String getFullClassName() {
        return className;
    }

    public abstract String getFullName();

    public String getName() {
        return fieldName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * This hashes the same string that equals compares, so the two stay consistent. Any change to
     * toString changes both.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean isEmbedded() {
        return embedded;
    }

    // 0x0008 is ACC_STATIC, 0x0080 is ACC_TRANSIENT
    public final boolean isStatic()     { return ((getAccessFlags()& 0x0008)!=0); }
    public final boolean isTransient() { return ((getAccessFlags()& 0x0080)!=0); }

    public void setEmbedded(boolean b) {
        embedded=b;
    }

    /**
     * For example, an embedded aggregate field gives "java.lang.String addr.street*".
     */
    public String toString() {
        return getTypeName()+" "+getFullName()+(isEmbedded() ? "*" : "");
    }
}
