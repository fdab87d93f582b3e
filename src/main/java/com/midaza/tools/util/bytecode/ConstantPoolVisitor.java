package com.midaza.tools.util.bytecode;

/**
 * Receives the entries of ConstantPool.visit in pool index order. Only class, field, method,
 * interface method and name-and-type entries are reported; other kinds are never passed on.
 */
public interface ConstantPoolVisitor extends Visitor {
    /**
     *  When ConstantPool.visit() is called, this method is invoked
     *  once (before walking the elements).
     *
     *  @return if <code>false</code> is returned, the elements are
     *     not walked, if <code>true</code> returned, the iteration will
     *     continue
     */
    public boolean onStart(ConstantPool pool);

    /** 
     * The ConstantPool.visit() method calls this method for each
     * ConstantClassInfo class if onStart returned true.
     */
    public void on(ConstantClassInfo e);

    /** The ConstantPool.visit() method calls this method for each
     * ConstantInterfaceMethodRefInfo class if onStart returned true.
     */
    public void on(ConstantInterfaceMethodRefInfo e);

    /** The ConstantPool.visit() method calls this method for each ConstantMethodRefInfo
     * class if onStart returned true. 
     */
    public void on(ConstantMethodRefInfo e);

    /** The ConstantPool.visit() method calls this method for each ConstantNameAndTypeInfo
     * class if onStart returned true. 
     */
    public void on(ConstantNameAndTypeInfo e);

    /** The ConstantPool.visit() method calls this method for each ConstantFieldRefInfo
     * class if onStart returned true. 
     */
    public void on(ConstantFieldRefInfo e);

    /** 
     * When ConstantPool.visit() is called and onStart returned true,
     * this method is invoked once after walking the elements.
     */
    public void onEnd(ConstantPool pool);
}
