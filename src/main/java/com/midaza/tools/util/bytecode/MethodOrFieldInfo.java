package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The MethodInfo structure is exactly the same as the field_info structure, so
 * both share this base class.
 */
public abstract class MethodOrFieldInfo extends InfoPool implements
        ByteCodeConstants {

    private int access_flags;

    private int name_index;

    private int desc_index;

    private AttributePool attributes;

    /**
     * Creates an entry from the given flags, constant pool indexes and
     * attributes.
     */
    protected MethodOrFieldInfo(int anAF, int aNI, int aDI,
            AttributePool anAI, InfoPool anInfo) {
        super(anInfo);

        attributes = anAI;
        access_flags = anAF;
        name_index = aNI;
        desc_index = aDI;
    }

    /**
     * Constructor for use when reconstructing a methodinfo from a classfile
     * stream.
     */
    protected MethodOrFieldInfo(DataInput in, int fpe, InfoPool cp)
            throws IOException, InvalidClassFileException {
        super(cp);

        // The stream order is access flags, name index and descriptor index, each a u2, followed
        // by the attributes.
        access_flags = in.readUnsignedShort();
        name_index = in.readUnsignedShort();
        desc_index = in.readUnsignedShort();
        attributes = new AttributePool(in, fpe, this);
    }

    public final int getAccessFlags() {
        return access_flags;
    }

    public final void setAccessFlags(int flags) {
        access_flags = flags;
    }

    /**
     * Only the first matching visibility flag is reported, in the order public, private,
     * protected.
     */
    public final String getAccessString() {
        if ((access_flags & 0x0001) != 0) {
            return "public";
        } else if ((access_flags & 0x0002) != 0) {
            return "private";
        } else if ((access_flags & 0x0004) != 0) {
            return "protected";
        } else {
            // No visibility flag is set.
            return null;
        }
    }

    public final AttributePool getAttributes() {
        return this.attributes;
    }

    public final int getDescIndex() {
        return desc_index;
    }

    public final String getFullAccessString() {
        return ClassInfo.accessInfo(access_flags);
    }

    public final String getName() {
        return constant().idxUTF8(name_index);
    }

    public final int getNameIndex() {
        return name_index;
    }

    public final String getType() {
        return constant().idxUTF8(desc_index);
    }

    /**
     * Converts the String representation of this field's type to a
     * comma-separated list of the data types, as used in the Java language.
     * 
     * @return the type of the field as a comma-separated list
     */
    public String getTypeName() {
        // Descriptor to Java notation, for example "I" becomes "int" and "[Ljava/lang/String;"
        // becomes "java.lang.String[]". A class name with no terminating ';' runs past the end and
        // throws StringIndexOutOfBoundsException.
        String type = getType();

        if (type == null || type.length() == 0) {
            return "";
        }

        String retval = "";
        String postFix = "";
        int state = 0; // 0: reading a type, 1: inside an array prefix

        for (int i = 0; i < type.length(); i++) {
            char c = type.charAt(i);
            switch (state) {
            case 0:
                break;
            case 1:
                // Each '[' adds one "[]" to the element type that follows, so "[[I" becomes
                // "int[][]".
                postFix += "[]";
                if (c != '[') {
                    state = 0;
                    break;
                }
                continue;
            default:
                continue;
            }
            if (retval.length() > 0 && c != '[') {
                retval += ", ";
            }
            switch (c) {
            case 'B':
                retval += "byte" + postFix;
                break;
            case 'C':
                retval += "char" + postFix;
                break;
            case 'D':
                retval += "double" + postFix;
                break;
            case 'F':
                retval += "float" + postFix;
                break;
            case 'I':
                retval += "int" + postFix;
                break;
            case 'J':
                retval += "long" + postFix;
                break;
            case 'L':
                int index = i;
                // Scans forward to the ';' that ends the class name. i then skips past it.
                for (; type.charAt(index) != ';'; index++) {
                }
                retval += type.substring(i + 1, index).replace('/', '.');
                retval += postFix;
                i = index;
                break;
            case 'S':
                retval += "short" + postFix;
                break;
            case 'V':
                retval += "void" + postFix;
                break;
            case 'Z':
                retval += "boolean" + postFix;
                break;
            case '[':
                state = 1;
                break; // default: keep on parsing
            }
            // The postfix applies only to the type just written.
            postFix = "";
        }
        return retval;
    }

    /**
     * Tests the abstract flag, 0x400.
     */
    public final boolean isAbstract() {
        return (getAccessFlags() & 0x400) != 0;
    }

    /**
     * Return whether or not this field or method is final.
     * <ul>
     * <li>methods cannot be overridden
     * <li>fields are constant
     * </ul>
     */
    final boolean isFinal() {
        return (getAccessFlags() & 0x0010) != 0;
    }

    public final boolean isPrivate() {
        return (getAccessFlags() & 0x0002) != 0;
    }

    final boolean isProtected() {
        return (getAccessFlags() & 0x0004) != 0;
    }

    final boolean isPublic() {
        return (getAccessFlags() & 0x0001) != 0;
    }

    final boolean isStatic() {
        return (getAccessFlags() & 0x0008) != 0;
    }

    final boolean isTransient() {
        return (getAccessFlags() & 0x0080) != 0;
    }

    /**
     * This a simple-minded interface for creating a new AttributeInfo entry.
     * The caller provides the attribute tag index and the bytes that
     * constitute the new attribute. It adds the attribute to this entry's
     * AttributePool.
     * 
     * @param nameIndex
     *            constant pool reference to a UTF8 string representing the
     *            attribute tag.
     * @param info
     *            the actual bytes for the attribute, without tag and length.
     * @return the newly created attribute.
     */
    public AttributeInfo makeAttribute(int nameIndex, byte[] info) {
        // There is no guarantee that this has been done for us
        if (attributes == null) {
            // The pool is created on first use, owned by this entry.
            attributes = new AttributePool(this);
        }
        AttributeInfo rv = new AttributeInfo(nameIndex, info, attributes);
        attributes.add(rv);

        return rv;
    }

    /**
     * This a simple-minded interface for creating a new AttributeInfo entry.
     * The attribute tag is added to the constant pool, then the attribute is
     * created as by {@link #makeAttribute(int, byte[])}.
     * 
     * @param nameIndex
     *            the attribute tag.
     * @param info
     *            the actual bytes for the attribute, without tag and length.
     * @return the newly created attribute.
     */
    public AttributeInfo makeAttribute(String nameIndex, byte[] info) {
        // constant().make is used to get a constant pool index for the tag string.
        return makeAttribute(constant().make(nameIndex), info);
    }

    public void out(DataOutput out) throws IOException {
        // Writes the class-file order: flags, name, descriptor, then the attribute count and
        // attributes.
        out.writeShort(access_flags);
        out.writeShort(name_index);
        out.writeShort(desc_index);

        // There is no guarantee that our attributes have been initialised,
        // e.g. for newly created entries.
        if (attributes == null) {
            // Without a pool, no attribute count would be written for entries built without
            // attributes.
            attributes = new AttributePool(this);
        }

        attributes.out(out);
    }

    /**
     * Sets the name, keeping the current type description.
     */
    public void setName(String name) {
        // Both indexes are replaced by those of the name-and-type entry, so desc_index can change
        // even though the type string stays the same.
        ConstantNameAndTypeInfo nt = constant().getNameAndTypeInfo(name,
                getType());
        name_index = nt.getNameIndex();
        desc_index = nt.getTypeIndex();
    }

    public String toString() {
        // Format: name|descriptor|
        return getName() + "|" + getType() + "|";
    }
}
