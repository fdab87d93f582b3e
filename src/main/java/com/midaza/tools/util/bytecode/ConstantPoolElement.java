package com.midaza.tools.util.bytecode;

/**
 * This is the abstract class representing a ConstantPool element info
 * structure.  
 * 
 * @see InfoPoolElement
 */
public abstract class ConstantPoolElement extends InfoPoolElement
{
    /**
     * Set by ConstantPool.add to the entry's position in the pool; it stays 0 until then.
     */
    int index;
    ConstantPoolElement(ConstantPool cp) { super(cp); }

    /**
     * @returns an int representing the index in the constant pool of
     *     this constant pool element.
     */
    public int getIndex() { return index; }

    /**
     * @returns a byte representing the tag of this constant pool
     *     element info
     */
    public abstract byte getTag();

    /**
     * The lookup key ConstantPool uses to share entries. Two entries of the same kind with equal
     * keys count as the same constant.
     */
    abstract Object key();

    /**
     * @returns the constant pool to which this constant pool
     *     element is associated
     */
    public ConstantPool pool() { return constant(); }
}
