package com.midaza.odmg.util;

import javax.jdo.spi.JDOImplHelper;

import org.odmg.DList;

/**
 * The ODMG list: an ordered collection of objects (see {@link PList}).
 */
public class ListOfObject extends PList implements DList {

    static {
        JDOImplHelper.registerClass(ListOfObject.class, FIELD_NAMES, FIELD_TYPES, FIELD_FLAGS,
                                    null, new ListOfObject());
    }

    public ListOfObject() {
    }

    /**
     * A list of the given elements, which it takes in on first use.
     */
    public ListOfObject(Object[] elements) {
        super(elements);
    }

    protected PObject newEmptyInstance() {
        return new ListOfObject();
    }

    /**
     * A new list of the elements of this list followed by those of the other.
     */
    public DList concat(DList other) {
        ListOfObject result = new ListOfObject();
        result.addAll(this);
        result.addAll(other);
        return result;
    }
}
