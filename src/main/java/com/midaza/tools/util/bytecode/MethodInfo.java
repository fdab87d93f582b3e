package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

/**
 * A method entry, laid out in the same way as a field entry.
 */
public class MethodInfo extends MethodOrFieldInfo {

    /**
     * Creates a MethodInfo entry from the given flags and constant pool
     * indexes.
     */
    MethodInfo(int access_flags, int name_index, int desc_index,
            AttributePool attributes, MethodPool anInfo) {
        super(access_flags, name_index, desc_index, attributes, anInfo);
    }

    /**
     * Leaves the attribute pool null. makeAttribute() or out() creates it when needed.
     */
    MethodInfo(int access_flags, int name_index, int desc_index,
            MethodPool anInfo) {
        super(access_flags, name_index, desc_index, null, anInfo);
    }

    /**
     * Constructor for use when reconstructing a methodinfo from a classfile
     * stream.
     */
    MethodInfo(DataInput in, int fpe, MethodPool cp) throws IOException,
            InvalidClassFileException {
        // fpe is passed through to the AttributePool constructor.
        super(in, fpe, cp);
    }

    public String toString() {
        return "Method " + super.toString();
    }
}
