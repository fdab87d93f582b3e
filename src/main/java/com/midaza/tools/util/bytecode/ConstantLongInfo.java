/*
 * Long constant (tag 5) storing its value directly; the boxed Long serves as its pool key, and out
 * writes the tag then the eight-byte value.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ConstantLongInfo extends ConstantPoolElement {
    public final static byte tag = 5;

	long num;

	public ConstantLongInfo(long num, ConstantPool cp) { super(cp); this.num = num; }
	public ConstantLongInfo(DataInput in, ConstantPool cp) throws IOException { this(in.readLong(), cp); }
	public final byte getTag() { return tag; }
	final Object key() { return new Long(num); }
    public void out(DataOutput out) throws IOException { 
        out.writeByte(tag);
        out.writeLong(num);
    } 
}
