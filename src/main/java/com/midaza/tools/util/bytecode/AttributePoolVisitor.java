package com.midaza.tools.util.bytecode;

/**
 * If onStart returns false, that pool gets no onAttributeInfo or onEnd calls.
 */
public interface AttributePoolVisitor extends Visitor {
    /**
     * Visits all AttributeInfo
     *
     * @param attributeInfo to visit
     */
    void onAttributeInfo(AttributeInfo attributeInfo);

    /**
     * Performs end of visit.
     *
     * @param pool object being visited
     */
    void onEnd(AttributePool pool);


    /**
     * Performs start of visit.
     *
     * @param pool object being visited
     */
    boolean onStart(AttributePool pool);
}
