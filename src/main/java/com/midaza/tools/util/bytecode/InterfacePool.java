/*
 * Holds a class's interfaces as InterfaceInfo entries. The stream constructor lets InfoPool read
 * the two-byte count, then reads that many indexes. add(int) wraps a new index, and visit passes
 * the entries in order to the visitor between onStart and onEnd, or passes none if onStart returns
 * false.
 */
package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

public class InterfacePool extends InfoPool {
    InterfacePool(ClassInfo info) {
        super(info);
    }

    /**
     * Constructor for use when reconstructing an interface pool from a
     * classfile stream.
     */
    public InterfacePool(DataInput input, ClassInfo info) throws IOException {
        super(input, info);

        for (int i = 0; i < initialLength(); i++) {
            add(new InterfaceInfo(input, this));
        }
    }

    public void add(int anInfo) {
        add(new InterfaceInfo(anInfo, this));
    }

    private void add(InterfaceInfo anInfo) {
        elems.addElement(anInfo);
    }

    public InterfaceInfo interfaceInfo(int i) {
        return (InterfaceInfo) elems.elementAt(i);
    }

    public void visit(InterfacePoolVisitor visitor) {
        if (visitor.onStart(this)) {
            for (int i = 0; i < length(); i++) {
                visitor.onInterfaceInfo(interfaceInfo(i));
            }
            visitor.onEnd(this);
        }
    }
}
