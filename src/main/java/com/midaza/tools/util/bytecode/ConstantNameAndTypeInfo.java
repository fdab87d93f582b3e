/*
 * Name-and-type constant (tag 12) holding two UTF-8 indexes, one for a member name and one for its
 * descriptor. key resolves both and joins them with "$$", the same form the static key builds from
 * plain strings and that the reference constants embed in their own keys. out writes the tag, then
 * the two indexes in the order they are read.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ConstantNameAndTypeInfo extends ConstantPoolElement { 
    public final static byte tag = 12;

    int name_index;
	int desc_index;
	
	ConstantNameAndTypeInfo(int i, int j, ConstantPool cp) {
	    super(cp);
        name_index = i;
        desc_index = j;
    }
	ConstantNameAndTypeInfo(DataInput in, ConstantPool cp) throws IOException { this(in.readUnsignedShort(), in.readUnsignedShort(), cp); }
	public int getNameIndex() { return name_index; }
	public final byte getTag() { return tag; }
	public int getTypeIndex() { return desc_index; }
	final Object key() {
	    ConstantPool cp = pool();
	    return key(cp.idxUTF8(name_index), cp.idxUTF8(desc_index)); 
	}
	public static String key(String name, String description) {
	    return name + "$$" + description;
	}
    public void out(DataOutput out) throws IOException { 
        out.writeByte(tag);
        out.writeShort(name_index);
        out.writeShort(desc_index);
    }
	public String toString() { return pool().idxUTF8(name_index).toString() + ", " + pool().idxUTF8(desc_index).toString(); }
}
