package com.midaza.odmg.util;

import com.midaza.rt.db.LargeCollection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.odmg.DArray;
import org.odmg.DCollection;
import org.odmg.NotImplementedException;

/**
 * The ODMG array for large numbers of elements: a view of a list that a backend keeps, whose
 * elements it reads only as they are used. It is a LargeCollection of the runtime: when an object
 * that holds one in a field is made persistent, the elements are copied into a tracked
 * collection.
 * <p>
 * The OQL queries of DCollection are not supported.
 */
public class LargeArrayOfObject extends AbstractList implements DArray, LargeCollection {

    private final List list;

    /**
     * An empty array of its own.
     */
    public LargeArrayOfObject() {
        this(new ArrayList());
    }

    /**
     * The array over the given list, which it reads and changes.
     */
    public LargeArrayOfObject(List list) {
        this.list = list;
    }

    public Object get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public Object set(int index, Object element) {
        return list.set(index, element);
    }

    public void add(int index, Object element) {
        list.add(index, element);
    }

    public Object remove(int index) {
        return list.remove(index);
    }

    /**
     * Cuts the array to the given size, or extends it with nulls.
     */
    public void resize(int newSize) {
        if (newSize < 0) {
            throw new IllegalArgumentException("negative size " + newSize);
        }
        while (list.size() > newSize) {
            list.remove(list.size() - 1);
        }
        while (list.size() < newSize) {
            list.add(null);
        }
    }

    public Object selectElement(String predicate) {
        throw new NotImplementedException("OQL queries on collections");
    }

    public Iterator select(String predicate) {
        throw new NotImplementedException("OQL queries on collections");
    }

    public DCollection query(String predicate) {
        throw new NotImplementedException("OQL queries on collections");
    }

    public boolean existsElement(String predicate) {
        throw new NotImplementedException("OQL queries on collections");
    }
}
