/*
 * A field entry that passes its access flags, name and descriptor indexes, attributes and owning
 * pool to the shared field/method base, adding only a registration test and a labelled toString.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

/**
 * This class represents the data structure associated with fields.
 */
public class FieldInfo extends MethodOrFieldInfo {

    public FieldInfo (int access, int name, int descriptor,
                      AttributePool attrs, FieldPool pfield) {
        super (access, name, descriptor, attrs, pfield);
    }

    public FieldInfo (int access, int name, int descriptor,
                      FieldPool pfield) {
        // This form has no attributes, so it passes null for them.
        super (access, name, descriptor, null, pfield);
    }

    public FieldInfo (DataInput data, int flags, FieldPool pfield)
        throws IOException, InvalidClassFileException {
        super(data,flags,pfield);
    }

    public boolean needsToBeRegistered() {
        // Only fields that are neither transient nor static qualify; for example, a static final
        // constant returns false.
        if (isTransient() || isStatic()) return false;
        return true;
    }
    
    public String toString() {
        return "Field " + super.toString();
    }
}
