/*
 * Predicate that decides which fields a ClassHierarchy field lookup returns.
 */
package com.midaza.tools.util.classmodel;

public interface FieldFilter {
    public boolean include(AbstractField field);
}
