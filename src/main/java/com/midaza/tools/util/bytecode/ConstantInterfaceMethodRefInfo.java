/*
 * Interface method reference constant (tag 11); parsing, key and output come from the shared
 * reference base, and toString prefixes "Ifc ".
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

public class ConstantInterfaceMethodRefInfo extends ConstantFieldMethodRef {
    public final static byte tag = 11;
    
    public ConstantInterfaceMethodRefInfo(int classIdx, int natIdx, ConstantPool cp) { super(classIdx, natIdx, cp); }
    public ConstantInterfaceMethodRefInfo(DataInput in, ConstantPool cp) throws IOException { super(in, cp); };
    public final byte getTag() { return tag; } 
    public String toString() { return "Ifc " + super.toString(); }
}
