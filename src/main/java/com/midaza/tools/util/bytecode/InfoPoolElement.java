package com.midaza.tools.util.bytecode;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A node in the tree of pools. Each element knows its owning pool, and the root has no owner.
 */
public abstract class InfoPoolElement {
    /** The pool I belong to. */
    protected InfoPool infoPool;

    /**
     * Constructor. Stores the pool we belong to in the field infoPool.
     * 
     * @param anInfo
     *            The pool this element belongs to.
     */
    protected InfoPoolElement(InfoPool anInfo) {
        // A null owner marks this element as the root of the tree.
        infoPool = anInfo;
    }

    /**
     * Return the ClassInfo structure. This involves walking the tree
     * recursively; the reference is not cached.
     */
    public final ClassInfo classInfo() {
        // Only the root may have a null owner, and it must be a ClassInfo, or the cast below
        // throws ClassCastException. Each call walks the full depth of the tree.
        if (infoPool == null) {
            return (ClassInfo) this;
        } else {
            return infoPool.classInfo();
        }
    }

    /**
     * Return the ConstantPool object that we belong to. This involves walking
     * the tree recursively.
     */
    public final ConstantPool constant() {
        return classInfo().constantPool();
    }

    /** Output the data to a DataOutput. */
    public abstract void out(DataOutput out) throws IOException;
}
