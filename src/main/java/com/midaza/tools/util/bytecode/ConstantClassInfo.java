/*
 * Class constant (tag 7) storing only the index of the UTF-8 entry that holds the class name. get
 * resolves that name through the owning pool, and the same name serves as the lookup key, matching
 * what the static key helper returns for a plain class name.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ConstantClassInfo extends ConstantPoolElement { 
    public final static byte tag = 7;
	int ref;
	
	ConstantClassInfo(int ref, ConstantPool cp) { 
	    super(cp); 
	    this.ref = ref; 
	}
	ConstantClassInfo(DataInput in, ConstantPool cp) throws IOException { 
	    this(in.readUnsignedShort(), cp); 
    }
	public String get() { return pool().idxUTF8(ref); }
	public final byte getTag() { return tag; }
	public int index() { return ref; }
	final Object key() { return get(); }
	public static String key(String className) {
	    return className;
	}
    public void out(DataOutput out) throws IOException {
        out.writeByte(tag);
        out.writeShort(ref);
    } 
	public String toString() { return "Class " + get(); }
}
