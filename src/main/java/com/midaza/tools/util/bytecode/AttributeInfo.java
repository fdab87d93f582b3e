package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One class-file attribute, held as a constant-pool index for its name plus the raw body bytes.
 * The body is decoded only on request.
 */
public class AttributeInfo extends InfoPoolElement {
    public static final String CODE_ATTRIBUTE = "Code";
    public static final String LINE_NUMBER_TABLE_ATTRIBUTE = "LineNumberTable";
    public static final String LOCAL_VARIABLE_TABLE_ATTRIBUTE = "LocalVariableTable";
    public static final String CONSTANT_VALUE_ATTRIBUTE = "ConstantValue";
    public static final String INNER_CLASSES_ATTRIBUTE = "InnerClasses";

    protected int nameIndex;
    private byte[] buffer;

    /**
     * Creates a non-empty attribute info from a byte array
     *
     * @param nameIndex int index into constant pool
     * @param buffer    the attribute contents
     */
    AttributeInfo(int nameIndex, byte[] buffer, AttributePool parent) {
        super(parent);
        this.nameIndex = nameIndex;
        this.buffer = buffer;
    }

    /**
     * Creates a non-empty attribute info from input stream
     *
     * @param dis input stream
     * @throws IOException if unable to read from input stream
     */
    AttributeInfo(DataInput dis, int consumed, AttributePool parent) throws IOException, InvalidClassFileException {
        super(parent);
        // Layout read here: a u2 name index, a u4 length, then that many body bytes.
        nameIndex = dis.readUnsignedShort();
        int len = dis.readInt();
        // consumed is the upper bound on the body length. A larger length rejects the file, and
        // the error names the outermost pool, found by following info() until it is null.
        if (len < 0 || len > consumed) {
            InfoPool infoPool;
            for (infoPool = (InfoPool) parent; infoPool.info() != null; infoPool = infoPool.info()) {
                // just find the top info pool
            }
            throw new InvalidClassFileException("Inconsistent class file for " + infoPool.toString());
        }
        buffer = new byte[len];
        dis.readFully(buffer);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Returns this attribute as a CodeAttribute if it is a bytecode attribute,
     * otherwise returns null. This is a helper methode that performs run-time type
     * checks.
     *
     * @return null if this is not a bytecode attribute.
     */
    public CodeAttribute getCode() throws IOException, InvalidClassFileException {
        if (getName().equals(CODE_ATTRIBUTE)) {
            // Each call builds a new CodeAttribute from the current buffer.
            return new CodeAttribute(constant(), buffer);
        }
        return null;
    }

    public InnerClassesAttribute getInnerClassesAttribute() throws IOException {
        if (getName().equals(INNER_CLASSES_ATTRIBUTE)) {
            return new InnerClassesAttribute(constant(), buffer);
        }
        return null;
    }

    public String getName() {
        return constant().idxUTF8(nameIndex);
    }

    public AttributePool getPool() {
        return (AttributePool) infoPool;
    }

    public void out(DataOutput out) throws IOException {
        // Writes the same layout that was read. The length comes from the current buffer, so after
        // setBuffer the written length matches the new bytes.
        out.writeShort(nameIndex);
        out.writeInt(buffer.length);
        out.write(buffer);
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String toString() {
        return "Attrib(" + getName() + ")";
    }
}
