package com.midaza.odmg.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The base of the ordered collections of the ODMG binding (ArrayOfObject, ListOfObject): a
 * {@link PCollection} that is a java.util.List. Its list iterators and sub lists change it
 * through its own methods, so that each change marks it (or its owner) dirty.
 */
public abstract class PList extends PCollection implements List {

    protected PList() {
    }

    /**
     * A list that takes in the given elements on first use.
     */
    protected PList(Object[] elements) {
        super(elements);
    }

    private static void checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }

    public Object get(int index) {
        return content().get(index);
    }

    public Object set(int index, Object element) {
        checkIndex(index, content().size());
        return change().set(index, element);
    }

    public void add(int index, Object element) {
        int size = content().size();
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        change().add(index, element);
    }

    public boolean addAll(int index, Collection c) {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            add(index++, i.next());
            changed = true;
        }
        return changed;
    }

    public Object remove(int index) {
        checkIndex(index, content().size());
        return change().remove(index);
    }

    public int indexOf(Object o) {
        return content().indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return content().lastIndexOf(o);
    }

    public ListIterator listIterator() {
        return view().listIterator();
    }

    public ListIterator listIterator(int index) {
        return view().listIterator(index);
    }

    public List subList(int fromIndex, int toIndex) {
        return view().subList(fromIndex, toIndex);
    }

    /**
     * Lists are equal when they have equal elements in the same order.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof List)) {
            return false;
        }
        ArrayList list = content();
        return list.equals(o);
    }

    public int hashCode() {
        return content().hashCode();
    }

    /**
     * A list over this one whose iterators and sub lists call the methods of this one.
     */
    private List view() {
        return new AbstractList() {
            public Object get(int index) {
                return PList.this.get(index);
            }

            public int size() {
                return PList.this.size();
            }

            public Object set(int index, Object element) {
                return PList.this.set(index, element);
            }

            public void add(int index, Object element) {
                PList.this.add(index, element);
            }

            public Object remove(int index) {
                return PList.this.remove(index);
            }
        };
    }
}
