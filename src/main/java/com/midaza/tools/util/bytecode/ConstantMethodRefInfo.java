/*
 * Method reference constant (tag 10); reading, key and output come from the shared reference base,
 * and toString prefixes "Method ".
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

public class ConstantMethodRefInfo extends ConstantFieldMethodRef { 
    public final static byte tag = 10;

	ConstantMethodRefInfo(int classIdx, int natIdx, ConstantPool cp) { super(classIdx, natIdx, cp); }
	ConstantMethodRefInfo(DataInput in, ConstantPool cp) throws IOException { super(in, cp); }
	public final byte getTag() { return tag; } 
	public String toString() { return "Method " + super.toString(); }
}
