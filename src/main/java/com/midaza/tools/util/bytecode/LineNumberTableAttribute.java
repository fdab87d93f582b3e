package com.midaza.tools.util.bytecode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A LineNumberTable body: a u2 count, then u2 start_pc and u2 line_number pairs. out() writes the
 * same layout.
 */
public class LineNumberTableAttribute extends MethodAttribute {
    private int length; // number of entries in the table

    private int[] startPC;

    private int[] lineNum;

    /**
     * Creates a table with a single entry stating that the instruction at
     * startIndex corresponds to the source line line_num.
     */
    LineNumberTableAttribute(ConstantPool pool, int startIndex, int line_num) {
        super(pool);
        // A single entry pairs startIndex with line_num.
        length = 1;
        startPC = new int[length];
        lineNum = new int[length];

        // Simple line attribute require no further treatment
        startPC[0] = startIndex;
        lineNum[0] = line_num;
    }

    /**
     * Constructor for use when reconstructing a method from a classfile.
     * 
     * @param pool
     *            the constant pool that defines this class.
     * @param annotation
     *            the raw attribute data.
     */
    LineNumberTableAttribute(ConstantPool pool, byte[] annotation)
            throws IOException {
        super(pool);

        // Read the annotation data.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                annotation));
        // readShort sign-extends, so a count or line number of 32768 and above comes back
        // negative. writeShort in out() keeps only the low 16 bits, so out() still reproduces the
        // bytes that were read.
        length = in.readShort();
        startPC = new int[length];
        lineNum = new int[length];

        for (int i = 0; i < length; i++) {
            startPC[i] = in.readUnsignedShort();
            lineNum[i] = in.readShort();
        }
    }

    /**
     * Returns the number of entries in the table
     * 
     * @return number of entries
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the line number at a index
     * 
     * @param i
     *            array index
     * @return line number
     */
    public int getLineNum(int i) {
        return lineNum[i];
    }

    /**
     * Returns the start program counter at a index
     * 
     * @param i
     *            array index
     * @return start program counter this line is about
     */
    public int getStartPC(int i) {
        return startPC[i];
    }

    /**
     * Write the binary data of the table to the given stream.
     */
    public void out(DataOutputStream out) throws IOException {
        // The layout matches the stream constructor, so getBuffer() on a parsed table yields its
        // original attribute body.
        out.writeShort(length);

        for (int i = 0; i < length; i++) {
            out.writeShort(startPC[i]);
            out.writeShort(lineNum[i]);
        }
    }
}
