/*
 * Parses a local variable table from raw attribute bytes into five parallel arrays, one slot per
 * entry: start pc, range length, name and descriptor indexes, and local slot. Getters take the
 * entry position, and getName and getDesc resolve through the constant pool reached from the
 * owner.
 */
package com.midaza.tools.util.bytecode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class LocalVariableTableAttribute extends InfoPool {
    private int length; // # variables

    private int[] vPC;

    private int[] vLength;

    private int[] vNameIndex;

    private int[] vDescIndex;

    private int[] vIndex; // index into array of local vars

    LocalVariableTableAttribute(ConstantPool pool, byte[] annotation)
            throws IOException {
        super(pool);

        // Read the annotation data.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                annotation));
        // The count is read signed, so a count of 32768 or more comes back negative and the
        // allocations below throw NegativeArraySizeException.
        length = in.readShort();

        vPC = new int[length];
        vLength = new int[length];
        vNameIndex = new int[length];
        vDescIndex = new int[length];
        vIndex = new int[length];

        for (int i = 0; i < length; i++) {
            vPC[i] = in.readUnsignedShort();
            vLength[i] = in.readUnsignedShort();
            vNameIndex[i] = in.readUnsignedShort();
            vDescIndex[i] = in.readUnsignedShort();
            vIndex[i] = in.readUnsignedShort();
        }
    }

    public String getDesc(int varIndex) {
        return (constant().idxUTF8(vDescIndex[varIndex]));
    }

    public int getIndex(int varIndex) {
        return vIndex[varIndex];
    }

    public int getLength() {
        return length;
    }

    /**
     * Unlike getLength(), this returns the pc range length of one entry.
     */
    public int getLength(int varIndex) {
        return vLength[varIndex];
    }

    public String getName(int varIndex) {
        return (constant().idxUTF8(vNameIndex[varIndex]));
    }

    public int getStartPC(int varIndex) {
        return vPC[varIndex];
    }

}
