package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;

/**
 * Ordered list of the attributes of one enclosing class, field, method or Code attribute.
 */
public class AttributePool extends InfoPool {
    AttributePool(InfoPool constant) {
        super(constant);
    }

    /**
     * Creates the attribute pool for an enclosing [class, field, method, code].
     *
     * @param dis      input stream
     * @param consumed number of bytes available
     * @param constant info pool object
     * @throws IOException            if unable to read from input stream
     * @throws InvalidClassFileException if InvalidClassFileException is encountered in dis
     */
    AttributePool(DataInput dis, int consumed, InfoPool constant) throws IOException, InvalidClassFileException {
        super(dis, constant);
        // Reads initialLength() attributes in order, each checked against the same consumed limit.
        for (int i = 0; i < initialLength(); i++) {
            add(new AttributeInfo(dis, consumed, this));
        }
    }

    /**
     * Appends at the end; the order is kept and duplicate names are allowed.
     */
    void add(AttributeInfo ai) {
        elems.addElement(ai);
    }

    public AttributeInfo attribute(int ix) {
        return (AttributeInfo) elems.elementAt(ix);
    }


    /**
     * Linear search that returns the first attribute with that name, or null.
     */
    public AttributeInfo attribute(String attributeName) {
        for (int i = 0; i < length(); i++) {
            AttributeInfo ai = attribute(i);
            if (ai.getName().equals(attributeName))
                return ai;
        }
        return null;
    }

    public AttributeInfo makeAttribute(int nameIndex, byte[] buffer) {
        AttributeInfo ai = new AttributeInfo(nameIndex, buffer, this);
        add(ai);
        return ai;
    }

    public AttributeInfo makeAttribute(String name, byte[] buffer) {
        // The name is first entered into the constant pool through make, and the returned index is
        // stored.
        return makeAttribute(constant().make(name), buffer);
    }

    public void visit(AttributePoolVisitor visitor) {
        // onEnd is called only when onStart returned true.
        if (visitor.onStart(this)) {
            for (int i = 0; i < length(); i++) {
                visitor.onAttributeInfo(attribute(i));
            }
            visitor.onEnd(this);
        }
    }
}
