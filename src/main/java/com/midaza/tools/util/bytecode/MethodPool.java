/*
 * Holds a class's methods as MethodInfo entries. The stream constructor lets InfoPool read the
 * two-byte count, then parses that many methods, passing fpe to each. visit hands them in order to
 * the visitor between onStart and onEnd, or hands none if onStart returns false.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

public class MethodPool extends InfoPool {
    MethodPool(ClassInfo info) {
        super(info);
    }

    /**
     * Constructor for use when reconstructing a method pool from a classfile
     * stream.
     */
    public MethodPool(DataInput input, int fpe, ClassInfo info)
            throws IOException, InvalidClassFileException {
        super(input, info);

        for (int i = 0; i < initialLength(); i++) {
            add(new MethodInfo(input, fpe, this));
        }
    }

    public void add(MethodInfo anInfo) {
        elems.addElement(anInfo);
    }

    public MethodInfo method(int i) {
        return (MethodInfo) elems.elementAt(i);
    }

    public void visit(MethodPoolVisitor visitor) {
        if (visitor.onStart(this)) {
            for (int i = 0; i < length(); i++) {
                visitor.onMethodInfo(method(i));
            }

            visitor.onEnd(this);
        }
    }
}
