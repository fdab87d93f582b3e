package com.midaza.odmg.util;

import java.util.ArrayList;

import javax.jdo.spi.JDOImplHelper;

import org.odmg.DArray;

/**
 * The ODMG array: an ordered collection of objects that can be resized (see {@link PList}).
 */
public class ArrayOfObject extends PList implements DArray {

    static {
        JDOImplHelper.registerClass(ArrayOfObject.class, FIELD_NAMES, FIELD_TYPES, FIELD_FLAGS,
                                    null, new ArrayOfObject());
    }

    public ArrayOfObject() {
    }

    /**
     * An array of the given elements, which it takes in on first use.
     */
    public ArrayOfObject(Object[] elements) {
        super(elements);
    }

    protected PObject newEmptyInstance() {
        return new ArrayOfObject();
    }

    /**
     * Cuts the array to the given size, or extends it with nulls.
     */
    public void resize(int newSize) {
        if (newSize < 0) {
            throw new IllegalArgumentException("negative size " + newSize);
        }
        int size = content().size();
        if (newSize == size) {
            return;
        }
        ArrayList list = change();
        while (list.size() > newSize) {
            list.remove(list.size() - 1);
        }
        while (list.size() < newSize) {
            list.add(null);
        }
    }
}
