/*
 * Integer constant (tag 3) storing its value directly; the boxed Integer serves as its pool key,
 * and out writes the tag then the four-byte value.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ConstantIntegerInfo extends ConstantPoolElement { 
    public final static byte tag = 3;
	int num;
	
	public ConstantIntegerInfo(int num, ConstantPool cp) { super(cp); this.num = num; }
	public ConstantIntegerInfo(DataInput in, ConstantPool cp) throws IOException { this(in.readInt(), cp); }
	public final byte getTag() { return tag; }
	final Object key() { return new Integer(num); };
    public void out(DataOutput out) throws IOException { 
        out.writeByte(tag);
        out.writeInt(num);
    } 
}
