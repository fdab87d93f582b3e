/*
 * An attribute that records one constant value as an index into the constant pool. Each
 * constructor adds the value through the pool's matching make overload, which reuses an equal
 * existing entry. out writes only that index, as two bytes.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This is the constant value attribute that is associated with a 
 * field_info structure.
 * 
 * @see AttributePool
 * @see FieldInfo
 */

public class ConstantValueAttribute extends MethodAttribute {
    int index;
    public ConstantValueAttribute
        (ConstantPool cp, double d) {
        super(cp);
        // For a new entry, make(double) also appends a null placeholder, so the next entry added
        // gets an index two higher.
        index = cp.make(d);
    }
    public ConstantValueAttribute
        (ConstantPool cp, float f) {
        super(cp);
        index = cp.make(f);
    }
    public ConstantValueAttribute
        (ConstantPool cp, int i) {
        super(cp);
        index = cp.make(i);
    }
    public ConstantValueAttribute
        (ConstantPool cp, long i) {
        super(cp);
        index = cp.make(i);
    }
    /**
     * The short widens to int, so make(int) stores it as an integer entry; for example, (short)7
     * yields the same index as make(7).
     */
    public ConstantValueAttribute (ConstantPool cp, short i)
    {
        super(cp);
        index = cp.make(i);
    }
    public void out(DataOutputStream w) throws IOException {
        w.writeShort(index);
    }
}
