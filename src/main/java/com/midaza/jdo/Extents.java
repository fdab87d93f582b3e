package com.midaza.jdo;

import com.midaza.rt.db.JDOExtent;

import java.util.Iterator;

import javax.jdo.Extent;

/**
 * Moves through extents by position and in the order of an index, beyond what
 * javax.jdo.Extent offers. The iterators are those of the extents of the runtime; each stands
 * on the object its next() returns.
 */
public final class Extents {

    private Extents() {
    }

    /**
     * A new iterator over the extent in the order of the given index of its class.
     * @param index the name of the index, null for the system index
     */
    public static Iterator iterator(Extent extent, String index) {
        Iterator result = extent.iterator();
        JDOExtent.getLocalExtent(result).setIndex(index, true);
        return result;
    }

    /**
     * The number of objects in the extent.
     */
    public static int size(Extent extent) {
        Iterator i = extent.iterator();
        try {
            return JDOExtent.getLocalExtent(i).size();
        } finally {
            extent.close(i);
        }
    }

    /**
     * Moves the iterator n objects on (back if n is negative).
     */
    public static void advance(Iterator iterator, int n) {
        JDOExtent.getLocalExtent(iterator).advance(n);
    }

    /**
     * The object the iterator stands on, the one its next() returns.
     * @throws java.util.NoSuchElementException if the iterator is at the end
     */
    public static Object current(Iterator iterator) {
        return JDOExtent.getLocalExtent(iterator).current();
    }

    /**
     * Puts the iterator back on the first object.
     */
    public static void reset(Iterator iterator) {
        JDOExtent.getLocalExtent(iterator).reset();
    }
}
