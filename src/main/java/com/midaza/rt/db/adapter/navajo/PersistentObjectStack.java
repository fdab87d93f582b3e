/*
 * Growable array-backed stack of PersistenceCapable references. Membership is tested by identity,
 * and iteration runs from bottom to top.
 */
package com.midaza.rt.db.adapter.navajo;

import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

public final class PersistentObjectStack
{
    /**
     * Capacity doubles on a full push: 16, then 32, then 64.
     */
    private static final int INITIAL_SIZE = 16;

    private PersistenceCapable[] objects;
    private int count;

    public PersistentObjectStack()
    {
        objects = new PersistenceCapable[INITIAL_SIZE];
    }

    public boolean contains(PersistenceCapable iob)
    {
        for (int i = 0; i < count; i++) {
            if (objects[i] == iob) {
                return true;
            }
        }
        return false;
    }

    private void doubleCapacity()
    {
        PersistenceCapable[] tmp = new PersistenceCapable[objects.length * 2];
        // Only the count occupied slots are copied.
        System.arraycopy(objects, 0, tmp, 0, count);
        objects = tmp;
    }

    public PersistenceCapable get(int index)
    {
        return objects[index];
    }

    /**
     * Doubles an array of stacks, leaving the added slots null. An empty array stays empty, since
     * 0 doubled is 0.
     */
    static PersistentObjectStack[] grow(PersistentObjectStack[] oldStacks)
    {
        int oldLength = oldStacks.length;
        PersistentObjectStack[] newStacks = 
            new PersistentObjectStack[oldLength * 2];
        System.arraycopy(oldStacks, 0, newStacks, 0, oldLength);
        return newStacks;
    }

    public boolean isEmpty()
    {
        return count == 0;
    }

    public Iterator iterator()
    {
        return new StackIterator();
    }

    /**
     * The caller must ensure the stack is non-empty. On an empty stack index -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public PersistenceCapable peek()
    {
        return objects[count - 1];
    }

    public PersistenceCapable pop()
    {
        PersistenceCapable o = objects[--count];
        objects[count] = null;
        return o;
    }

    public void push(PersistenceCapable iob)
    {
        // Null is ignored and never counted.
        if (iob != null)
        {
            if (count == objects.length) {
                doubleCapacity();
            }
            objects[count++] = iob;
        }
    }

    public void resize(int newSize)
    {
        // Only shrinks. For example, with five elements resize(2) nulls slots 2 to 4 and keeps
        // two, while resize(7) changes nothing.
        if (newSize > count) {
            return;
        }
        for (int i = newSize; i < count; i++) {
            objects[i] = null;
        }
        count = newSize;
    }

    public int size()
    {
        return count;
    }

    class StackIterator implements Iterator
    {
        private int currentPosition = 0;

        public boolean hasNext()
        {
            // The size is read live, so pushes or pops during iteration change what the iterator
            // returns.
            return currentPosition < PersistentObjectStack.this.size();
        }

        public Object next()
        {
            PersistenceCapable o = PersistentObjectStack.this.get(currentPosition);
            currentPosition++;
            return o;
        }

        public void remove()
        {
            throw new UnsupportedOperationException("Internal exception: StackIterator does not support removing elements");
        }
    }
}
