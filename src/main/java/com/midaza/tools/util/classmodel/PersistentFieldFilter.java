package com.midaza.tools.util.classmodel;

/**
 * FieldFilter to filter out static and transient fields. filters out fields
 * starting with "_pt_"
 *  
 */
public class PersistentFieldFilter implements FieldFilter {
    final static boolean DEBUG = false;

    public boolean include(AbstractField f) {
        // A field is kept only if it is not static, not transient, and its name does not start
        // with "_pt_".
        return !f.isStatic() && !f.isTransient() && !f.getName().startsWith("_pt_");
    }
}
