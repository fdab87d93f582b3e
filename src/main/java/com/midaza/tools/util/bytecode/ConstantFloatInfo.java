/*
 * Float constant (tag 4) storing its value directly; the boxed Float serves as its pool key, and
 * out writes the tag then the four-byte value.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ConstantFloatInfo extends ConstantPoolElement {
    public final static byte tag = 4;
	float num;
	
	public ConstantFloatInfo(float num, ConstantPool cp) { super(cp); this.num = num; }
	public ConstantFloatInfo(DataInput in, ConstantPool cp) throws IOException { this(in.readFloat(), cp); }
	public final byte getTag() { return tag; }
	final Object key() { return new Float(num); }
    public void out(DataOutput out) throws IOException { 
        out.writeByte(tag);
        out.writeFloat(num);
    } 
}
