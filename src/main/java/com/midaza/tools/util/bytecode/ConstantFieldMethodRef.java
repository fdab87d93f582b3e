/*
 * Shared base for field, method and interface-method reference constants, each pairing a class
 * index with a name-and-type index. key resolves both through the pool into one string, matching
 * the static key built from plain strings, so an entry can be looked up by either form. out writes
 * the subclass tag followed by the two indexes.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class ConstantFieldMethodRef extends ConstantPoolElement {
	int classIndex;
	int nameAndTypeIndex;
	
	protected ConstantFieldMethodRef(int classIndex, int nameAndTypeIndex, ConstantPool cp) { 
	    super(cp); 
        this.classIndex = classIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
        if (nameAndTypeIndex < 0)
        	throw new ClassFileException("nameAndTypeIndex " + nameAndTypeIndex + " < 0" 
        			+ ". Probably too much fields or method in class.");
    }
	protected ConstantFieldMethodRef(DataInput in, ConstantPool cp) throws IOException { 
	    this(in.readUnsignedShort(), in.readUnsignedShort(), cp); 
	}
	public int getClassIndex() { return classIndex; }
	public int getNameAndTypeIndex() { return nameAndTypeIndex; }
	final Object key() { 
	    ConstantPool cp = pool();
	    return cp.idxClass(classIndex).get() + "$$" + (String) cp.idxNameAndType(nameAndTypeIndex).key(); 
	}
	public static String key(String className, String name, String description) {
	    return className + "$$" + ConstantNameAndTypeInfo.key(name, description);
	} 
    public void out(DataOutput out) throws IOException {
        out.writeByte(getTag());
        out.writeShort(classIndex);
        out.writeShort(nameAndTypeIndex);
    }
	public String toString() { 
        return Utilities.niceClassDescription(pool().idxClass(classIndex).toString()) + " " + pool().idxNameAndType(nameAndTypeIndex);
    }
}
