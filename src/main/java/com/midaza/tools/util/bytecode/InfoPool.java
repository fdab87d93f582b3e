package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for the counted lists of a class file. Elements are kept in order in elems, and out()
 * writes them behind a u2 count.
 */
public abstract class InfoPool extends InfoPoolElement {
    /**
     * Subclasses append to this vector directly, and length() and out() read its current size.
     */
    protected Vector elems;

    private int initSize;

    /**
     * Creates an empty pool.
     * 
     * @param pool
     *            The pool this pool belongs to.
     */
    public InfoPool(InfoPool pool) {
        // Starts with no entries and an initial Vector capacity of 0.
        this(pool, 0);
    }

    /**
     * Creates an empty pool with the given initial length.
     * 
     * @param pool
     *            The pool this pool belongs to.
     * @param initSize
     *            The initial length of the pool.
     */
    public InfoPool(InfoPool pool, int initSize) {
        // The parent pool becomes this pool's owner, so classInfo() walks up through it.
        super(pool);

        this.initSize = initSize;
        // initSize only sizes the Vector's capacity, so the pool still has no elements after this.
        elems = new Vector(this.initSize);
    }

    /**
     * Constructor for use when reconstructing a pool from a classfile stream.
     * Reads the initial length of the pool.
     * 
     * @param input
     *            The DataInput stream to read from.
     * @param pool
     *            The pool this pool belongs to.
     */
    public InfoPool(DataInput input, InfoPool pool) throws IOException {
        // Reads only the u2 entry count. Each subclass must then read exactly initialLength()
        // entries from the same stream.
        this(pool, input.readUnsignedShort());
    }

    /**
     * Returns a new array holding the element references in pool order. Changing the array does
     * not change the pool.
     */
    public Object[] asArray() {
        Object[] rv = new Object[elems.size()];

        for (int i = 0; i < elems.size(); i++) {
            rv[i] = elems.elementAt(i);
        }

        return rv;
    }

    /**
     * Enumerates the backing Vector itself, not a snapshot.
     */
    public Enumeration elements() {
        return elems.elements();
    }

    /**
     * Returns the owning pool, or null for the root.
     */
    public InfoPool info() {
        return infoPool;
    }

    /**
     * Initial length of the pool.
     */
    public int initialLength() {
        return initSize;
    }

    public int length() {
        return elems.size();
    }

    public void out(DataOutput out) throws IOException {
        // The count written here is the vector's size, including any null slots that the loop
        // below skips.
        out.writeShort(elems.size());

        // Null entries are skipped.
        for (int i = 0; i < elems.size(); i++) {
            Object o = elems.elementAt(i);
            if (o == null) {
                continue;
            }
            ((InfoPoolElement) o).out(out);
        }
    }
}
