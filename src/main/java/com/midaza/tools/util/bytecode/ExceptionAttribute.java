/*
 * Holds the pool indexes of the exception classes a method declares. It is either parsed as a
 * count followed by that many unsigned two-byte indexes, or built from class names through
 * getClassInfo, which adds any missing class entries. out writes the same count-then-indexes form.
 */
package com.midaza.tools.util.bytecode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents the "Exceptions" attribute associated with a 
 * method_info structure.
 * 
 * @see AttributePool
 * @see MethodInfo
 */
public class ExceptionAttribute extends MethodAttribute {
    int[] exceptionsIndex;
    ExceptionAttribute (ConstantPool cp, DataInputStream data)
        throws IOException
    {
        super(cp);
        int count = data.readUnsignedShort();
        exceptionsIndex = new int[count];
        for (int i = 0; i < count; i++) {
            exceptionsIndex[i] = data.readUnsignedShort();
        }
    }
    /**
     * Parses an attribute body held in memory by wrapping the bytes in a stream for the
     * constructor above.
     */
    ExceptionAttribute(ConstantPool cp,byte array[]) 
        throws IOException    
    {
        this(cp,new DataInputStream(new ByteArrayInputStream(array)));
    }
    public ExceptionAttribute(ConstantPool cp,String s[]) {
        super(cp);
        // A null name array leaves exceptionsIndex null, and out then writes a count of zero,
        // which is the same output as for an empty array.
        if (s != null) {
            exceptionsIndex = new int[s.length];
            for (int i = 0; i < s.length; i++) {

                ConstantPoolElement idx = cp.getClassInfo(s[i]);
                exceptionsIndex[i] = idx.getIndex();
            }
        }
    }
    public void out(DataOutputStream out) throws IOException {
        if (exceptionsIndex != null) {
            out.writeShort(exceptionsIndex.length);
            for (int i = 0; i < exceptionsIndex.length; i++) {
                out.writeShort(exceptionsIndex[i]);
            }
        } else {
            out.writeShort(0);
        }
    }
}
