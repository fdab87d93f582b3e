/*
 * A string constant entry that stores only the pool index of a UTF-8 entry. Its text is looked up
 * through the owning pool each time it is read. It is written back as its tag byte followed by
 * that two-byte index.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class represents portable String constants.
 */
public class ConstantStringInfo extends ConstantPoolElement {
    public static final byte tag = 8;

    /* An index into the constant pools providing the encoded String */

    int stringIndex;

    public ConstantStringInfo(int stringIndex, ConstantPool pool) {
        super(pool);
        this.stringIndex = stringIndex;
    }
    public ConstantStringInfo(DataInput data,ConstantPool pool)
        throws IOException {
        this(data.readUnsignedShort(),pool);
    }
    /**
     * stringIndex must point at a ConstantUTF8Info in this pool, or the cast inside idxUTF8 fails.
     */
    public String get() {
        return pool().idxUTF8(stringIndex);
    }
    public final byte getTag() { return tag; }
    /**
     * The key is the resolved text, which matches the key getStringInfo uses for its lookup map.
     */
    final Object key() { return get(); }
    public void out (DataOutput data) throws IOException {
        data.writeByte(tag);
        data.writeShort(stringIndex);
    }
}
