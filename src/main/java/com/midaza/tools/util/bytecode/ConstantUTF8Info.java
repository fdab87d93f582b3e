/*
 * A UTF-8 constant entry that holds its text directly, read with readUTF and written with writeUTF
 * after its tag byte.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class represents the UTF8 constants used in
 * a ClassFile structure.
 */
public class ConstantUTF8Info extends ConstantPoolElement {

    public static final byte tag = 1;
    String s;

    public ConstantUTF8Info(DataInput data, ConstantPool pool)
        throws IOException {
        this(data.readUTF(),pool);
    }
    public ConstantUTF8Info(String value,ConstantPool pool) {
        super(pool);

        this.s = value;

        // A null value aborts construction even though the field is set first, so for any entry
        // that gets built, get() and key() never return null.
        if (value == null)
            throw new RuntimeException("String must be set!");
    }
    public final String get() { return s; }
    public final byte getTag() { return tag; }
    final Object key() { return s; }
    public void out(DataOutput data) throws IOException {
        data.writeByte(tag);
        data.writeUTF(s);
    }
}
