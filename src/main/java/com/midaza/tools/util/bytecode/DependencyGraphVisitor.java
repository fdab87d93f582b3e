package com.midaza.tools.util.bytecode;

/**
 * This class specifies the functions that can be associated with
 * each ClassFile in the dependency graph
 * 
 */
public interface DependencyGraphVisitor extends Visitor {
    /**
     * Called when <tt>DependencyGraph.visit()</tt> has finished
     * visiting the classes.
     */
    public void onFinished();

    /**
     * Called when the visit of the dependency graph is interrupted.
     */
    public void onBreak();

    /**
     * Called when DependencyGraph.visit() determines the next class
     * that it visits.
     *
     * @param classfile the current class that has been determined
     * @return <tt>true</tt>, if iteration should continue onto the
     *     next element in the graph, otherwise <tt>false</tt> is
     *     returned
     */
    public boolean onClass(ClassFile classfile);
    
    /**
     * Called when a class file is visited a second time.
     * @param fullClassName is the name of the class as known by
     * iterator
     */
    public void onSecondVisitClass(String fullClassName);
    
    /**
     * Called when DependencyGraph.visit() could not load a type but
     * referenced it internally.
     *
     * @param fullClassName the name of the type that could not be found
     * @param referredFrom the name of the class or other entity in which the
     *     type name is referenced
     */
    public void onClassNotFound(String fullClassName, String referredFrom);
    
    /**
     * Called after DependencyGraph.visit() has finished visiting the class file.
     * @param classfile the class file that has been visited
     */
    public void onEnd(ClassFile classfile);
}
