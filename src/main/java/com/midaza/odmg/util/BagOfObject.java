package com.midaza.odmg.util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;

import org.odmg.DBag;

/**
 * The ODMG bag: an unordered collection of objects in which an object may occur more than once
 * (see {@link PCollection}). Two bags are equal only if they are the same bag.
 */
public class BagOfObject extends PCollection implements DBag {

    static {
        JDOImplHelper.registerClass(BagOfObject.class, FIELD_NAMES, FIELD_TYPES, FIELD_FLAGS,
                                    null, new BagOfObject());
    }

    public BagOfObject() {
    }

    /**
     * A bag of the given elements, which it takes in on first use.
     */
    public BagOfObject(Object[] elements) {
        super(elements);
    }

    protected PObject newEmptyInstance() {
        return new BagOfObject();
    }

    /**
     * A new bag of the elements of both bags; an element occurs as often as in both together.
     */
    public DBag union(DBag other) {
        PCollection result = newEmpty();
        result.addAll(this);
        result.addAll(other);
        return (DBag) result;
    }

    /**
     * A new bag of the elements that are in both bags; an element occurs as often as in the bag
     * that has it less often.
     */
    public DBag intersection(DBag other) {
        ArrayList rest = new ArrayList(other);
        PCollection result = newEmpty();
        for (Iterator i = iterator(); i.hasNext();) {
            Object o = i.next();
            if (rest.remove(o)) {
                result.add(o);
            }
        }
        return (DBag) result;
    }

    /**
     * A new bag of the elements of this bag less those of the other; an element occurs as often
     * as it occurs more often here than in the other bag.
     */
    public DBag difference(DBag other) {
        ArrayList rest = new ArrayList(other);
        PCollection result = newEmpty();
        for (Iterator i = iterator(); i.hasNext();) {
            Object o = i.next();
            if (!rest.remove(o)) {
                result.add(o);
            }
        }
        return (DBag) result;
    }

    /**
     * How often the object occurs in the bag.
     */
    public int occurrences(Object obj) {
        int n = 0;
        for (Iterator i = content().iterator(); i.hasNext();) {
            Object o = i.next();
            if (obj == null ? o == null : obj.equals(o)) {
                n++;
            }
        }
        return n;
    }
}
