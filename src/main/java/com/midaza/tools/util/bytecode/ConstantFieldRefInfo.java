/*
 * Field reference constant (tag 9); reading, key and output come from the shared reference base,
 * and toString prefixes "Field ".
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

public class ConstantFieldRefInfo extends ConstantFieldMethodRef { 
    public final static byte tag = 9;
    
	ConstantFieldRefInfo(int classIdx, int natIdx, ConstantPool cp) { super(classIdx, natIdx, cp); }
	ConstantFieldRefInfo(DataInput in, ConstantPool cp) throws IOException { super(in, cp); }
	public final byte getTag() { return tag; } 
	public String toString() { return "Field " + super.toString(); }
}
