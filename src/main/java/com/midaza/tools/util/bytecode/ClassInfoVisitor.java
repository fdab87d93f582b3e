package com.midaza.tools.util.bytecode;

/**
 *  Visitor interface notified with a classinfo.
 **/
public interface ClassInfoVisitor extends Visitor {
    /**
     * Called by ClassInfo.visit after the attribute pool and before the interface pool.
     */
    public void onClassInfo(ClassInfo ci);
}
