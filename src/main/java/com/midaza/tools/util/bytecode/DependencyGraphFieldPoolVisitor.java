package com.midaza.tools.util.bytecode;

/**
 * This class specifies the functions that can be associated with
 * each ClassFile in the dependency graph
 * 
 */
public interface DependencyGraphFieldPoolVisitor
    extends DependencyGraphVisitor,
            FieldPoolVisitor {
    /**
     * Called when iteration starts on the given InterfacePool
     *
     * @return <tt>true</tt>, if iteration should continue with the
     *     elements in the given InterfacePool, otherwise
     *     <tt>false</tt> is returned
     */
    public boolean onStart(InterfacePool info);
}
