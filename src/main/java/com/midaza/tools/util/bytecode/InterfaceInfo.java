/*
 * An interface pool entry holding one constant pool index, read and written as two bytes;
 * toQualifiedName and toString resolve it to the class entry's name.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InterfaceInfo extends InfoPoolElement {
    /*package*/ int class_index;

    public InterfaceInfo(int anIndex, InterfacePool info) {
        super(info);
        class_index = anIndex;
    }

    public InterfaceInfo(DataInput in, InterfacePool cp) throws IOException {
        this(in.readUnsignedShort(), cp);
    }

    public int get() {
        return class_index;
    }

    public void out(DataOutput out) throws IOException {
        out.writeShort(class_index);
    }

    public String toQualifiedName() {
        // Needs the owning pool to lead up to a ClassInfo, whose constant pool resolves the index.
        return constant().idxClass(class_index).get();
    }

    public String toString() {
        return constant().idxClass(class_index).get();
    }
}
