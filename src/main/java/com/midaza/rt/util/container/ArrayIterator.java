/*
 * Adapts a plain array to java.util.Iterator by keeping one cursor index into it.
 */
package com.midaza.rt.util.container;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of an array, in order.
 */
public class ArrayIterator implements Iterator<Object>
{
    private final Object[] array;
    /**
     * Index of the element next returns; it starts at 0 and only grows, so each iterator makes one
     * pass.
     */
    private int next;

    public ArrayIterator(Object[] array)
    {
        this.array = array;
    }

    public boolean hasNext()
    {
        return next < array.length;
    }

    public Object next()
    {
        // Past the end, such as index 2 of a two-element array, the Iterator contract calls for
        // NoSuchElementException.
        if (next >= array.length)
            throw new NoSuchElementException();
        return array[next++];
    }
}
