package com.midaza.odmg.util;

import java.util.Iterator;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;

import org.odmg.DSet;

/**
 * The ODMG set: an unordered collection in which an object occurs at most once (see
 * {@link PCollection}). It keeps its elements in the order they were added.
 */
public class SetOfObject extends PCollection implements DSet {

    static {
        JDOImplHelper.registerClass(SetOfObject.class, FIELD_NAMES, FIELD_TYPES, FIELD_FLAGS,
                                    null, new SetOfObject());
    }

    public SetOfObject() {
    }

    /**
     * A set of the given elements, which it takes in on first use; duplicates are dropped then.
     */
    public SetOfObject(Object[] elements) {
        super(elements);
    }

    protected PObject newEmptyInstance() {
        return new SetOfObject();
    }

    protected boolean allowsDuplicates() {
        return false;
    }

    /**
     * A new set of the elements that are in either set.
     */
    public DSet union(DSet other) {
        PCollection result = newEmpty();
        result.addAll(this);
        result.addAll(other);
        return (DSet) result;
    }

    /**
     * A new set of the elements that are in both sets.
     */
    public DSet intersection(DSet other) {
        PCollection result = newEmpty();
        for (Iterator i = iterator(); i.hasNext();) {
            Object o = i.next();
            if (other.contains(o)) {
                result.add(o);
            }
        }
        return (DSet) result;
    }

    /**
     * A new set of the elements of this set that are not in the other.
     */
    public DSet difference(DSet other) {
        PCollection result = newEmpty();
        for (Iterator i = iterator(); i.hasNext();) {
            Object o = i.next();
            if (!other.contains(o)) {
                result.add(o);
            }
        }
        return (DSet) result;
    }

    public boolean subsetOf(DSet other) {
        return other.containsAll(this);
    }

    public boolean properSubsetOf(DSet other) {
        return size() < other.size() && subsetOf(other);
    }

    public boolean supersetOf(DSet other) {
        return containsAll(other);
    }

    public boolean properSupersetOf(DSet other) {
        return size() > other.size() && supersetOf(other);
    }

    /**
     * Sets are equal when they have the same elements.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Set)) {
            return false;
        }
        Set s = (Set) o;
        return s.size() == size() && containsAll(s);
    }

    public int hashCode() {
        int h = 0;
        for (Iterator i = content().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o != null) {
                h += o.hashCode();
            }
        }
        return h;
    }
}
