/*
 * Holds the field entries of a class file in the inherited elems list. The reading constructor
 * decodes initialLength() FieldInfo records from the stream in order. Other code can append fields
 * with add, find one by name, write the pool back out as a count followed by each field, or walk
 * it with a FieldPoolVisitor.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * this is the pool that handles the fields of a java classfile
 */

public class FieldPool extends InfoPool {

    FieldPool(ClassInfo classInfo) {
        super(classInfo);
    }

    public FieldPool(
        DataInput dataInput, int minorVersion, ClassInfo classInfo
    ) throws IOException, InvalidClassFileException {
        super(dataInput, classInfo);
        // Records are read in stream order, so each FieldInfo must consume exactly its own bytes
        // for the next one to start in the right place.
        for (int i = 0; i < initialLength(); i++) {
            add(new FieldInfo(dataInput, minorVersion, this));
        }
    }

    public void add(FieldInfo field) {
        elems.addElement(field);
    }

    final FieldInfo field(int index) {
        return (FieldInfo)elems.elementAt(index);
    }

    /**
     * Linear search that returns the first field whose name equals name; a missing field throws
     * rather than returning null.
     */
    public FieldInfo field(String name)
        throws InvalidClassFileException {
        int length = length();
        for (int i = 0; i < length; i++) {
            FieldInfo field = field(i);
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new InvalidClassFileException("Expected field " + name
            + " not found in " + classInfo());
    }

    public void out(DataOutput dataOutput) throws IOException {
        // The count goes first as two bytes, then each field in pool order.
        dataOutput.writeShort(length());
        int length = length();
        for (int i = 0; i < length; i++) {
            field(i).out(dataOutput);
        }
    }

    public void visit(FieldPoolVisitor visitor) {
        // A false onStart skips both the per-field calls and onEnd.
        if (visitor.onStart(this)) {
            int length = length();
            for (int i = 0; i < length; i++) {
                visitor.onFieldInfo(field(i));
            }
            visitor.onEnd(this);
        }
    }
}
