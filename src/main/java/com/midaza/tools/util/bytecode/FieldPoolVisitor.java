/*
 * Callbacks for FieldPool.visit: onStart decides whether onFieldInfo and onEnd follow.
 */
package com.midaza.tools.util.bytecode;

/**
 * visitor for the fieldpool
 */

public interface FieldPoolVisitor extends Visitor {

    void onEnd(FieldPool fieldpool);

    void onFieldInfo(FieldInfo fieldinfo);

    boolean onStart(FieldPool fieldpool);
}
