/*
 * Double constant (tag 6) storing its value directly; the boxed Double serves as its pool key, and
 * out writes the tag then the eight-byte value.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ConstantDoubleInfo extends ConstantPoolElement {
    public final static byte tag = 6;
    
	double num;
	
	public ConstantDoubleInfo(double num, ConstantPool cp) { super(cp); this.num = num; }
	public ConstantDoubleInfo(DataInput in, ConstantPool cp) throws IOException { this(in.readDouble(), cp); }
	public final byte getTag() { return tag; }
	final Object key() { return new Double(num); }
    public void out(DataOutput out) throws IOException { 
        out.writeByte(tag);
        out.writeDouble(num);
    }
}
