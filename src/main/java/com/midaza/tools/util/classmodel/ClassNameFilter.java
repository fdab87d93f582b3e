/*
 * Predicate on a class name, used by ClassHierarchy to select classes and ancestors.
 */
package com.midaza.tools.util.classmodel;

public interface ClassNameFilter {
    public boolean include(String name);
}
