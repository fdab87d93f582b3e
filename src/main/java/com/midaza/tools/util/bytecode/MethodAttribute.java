/*
 * Base for attributes tied to a constant pool. getBuffer runs the subclass's out() against an
 * in-memory DataOutputStream and returns the bytes, closing the stream first so that all writes
 * are flushed into the array.
 */
package com.midaza.tools.util.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class MethodAttribute {
    private ConstantPool pool;

    MethodAttribute(ConstantPool cp) {
        pool = cp;
    }

    public final ConstantPool constantPool() {
        return pool;
    }

    public byte[] getBuffer() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(byteArrayOutputStream);
        out(dout);
        dout.close();
        return byteArrayOutputStream.toByteArray();
    }

    public abstract void out(DataOutputStream out) throws IOException;
}
