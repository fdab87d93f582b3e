package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A constant of the kinds that class files of Java 7 and later add (tags 15
 * to 20: MethodHandle, MethodType, Dynamic, InvokeDynamic, Module, Package).
 * The library doesn't use them; it keeps their bytes and writes them back.
 */
public class ConstantOtherInfo extends ConstantPoolElement {
    private final byte tag;
    private final byte[] bytes;

    ConstantOtherInfo(byte tag, DataInput in, ConstantPool cp) throws IOException {
        super(cp);
        this.tag = tag;
        // MethodHandle has a kind byte and an index; Dynamic and InvokeDynamic two indexes;
        // the others one index.
        bytes = new byte[tag == 15 ? 3 : (tag == 17 || tag == 18) ? 4 : 2];
        in.readFully(bytes);
    }
    public final byte getTag() { return tag; }
    final Object key() { return tag + Arrays.toString(bytes); }
    public void out(DataOutput out) throws IOException {
        out.writeByte(tag);
        out.write(bytes);
    }
}
