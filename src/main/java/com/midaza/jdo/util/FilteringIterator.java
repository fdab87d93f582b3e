package com.midaza.jdo.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of another iterator that meet a predicate. The next matching
 * element is looked up ahead, so remove is not supported.
 */
public class FilteringIterator implements Iterator {

    private final Iterator iterator;
    private final Predicate predicate;
    private Object next;
    private boolean hasNext;

    public FilteringIterator(Iterator iterator, Predicate predicate) {
        this.iterator = iterator;
        this.predicate = predicate;
        advance();
    }

    /**
     * Moves to the next element of the underlying iterator that meets the predicate.
     */
    private void advance() {
        hasNext = false;
        next = null;
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (predicate.predicate(o)) {
                next = o;
                hasNext = true;
                return;
            }
        }
    }

    public boolean hasNext() {
        return hasNext;
    }

    public Object next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        Object result = next;
        advance();
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException("remove");
    }
}
