package com.midaza.odmg.util;

import com.midaza.rt.db.tracked.TrackedJavaCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jdo.spi.StateManager;

import org.odmg.DCollection;
import org.odmg.NotImplementedException;

/**
 * The base of the collections of the ODMG binding. A collection keeps its elements in a list, in
 * the order they were added; a subclass decides whether an element may occur more than once
 * ({@link #allowsDuplicates()}).
 * <p>
 * A collection is a persistent object of its own: it has one persistent field, "elements", an
 * Object[] of its elements, which it loads on first use and marks dirty before each change (see
 * {@link PObject}). As the value of a field that its owner stores embedded it is a tracked
 * collection of the runtime instead ({@link TrackedJavaCollection}): it has the owner's state
 * manager, marks the owner dirty before each change, and takes the elements handed over with
 * {@link #tempSet(Object[])} in only when it is first used.
 * <p>
 * The OQL queries of DCollection are not supported.
 */
public abstract class PCollection extends PObject implements TrackedJavaCollection, DCollection {

    /**
     * The persistent field, as a subclass registers it with JDOImplHelper.
     */
    static final String FIELD_NAME = "elements";
    static final String[] FIELD_NAMES = { FIELD_NAME };
    static final Class[] FIELD_TYPES = { Object[].class };
    static final byte[] FIELD_FLAGS = { CHECK_READ | CHECK_WRITE | SERIALIZABLE };

    private ArrayList elements = new ArrayList();

    /**
     * The pending elements, or null; see {@link #tempSet(Object[])}.
     */
    private Object[] temp;

    protected PCollection() {
    }

    /**
     * A collection that takes in the given elements on first use.
     */
    protected PCollection(Object[] elements) {
        tempSet(elements);
    }

    /**
     * Whether an element may occur more than once; true unless a subclass says otherwise.
     */
    protected boolean allowsDuplicates() {
        return true;
    }

    /**
     * Takes in the pending elements.
     */
    private void init() {
        if (temp != null) {
            Object[] pending = temp;
            temp = null;
            for (int i = 0; i < pending.length; i++) {
                if (allowsDuplicates() || !elements.contains(pending[i])) {
                    elements.add(pending[i]);
                }
            }
        }
    }

    /**
     * The list of the elements, loaded.
     */
    protected final ArrayList content() {
        jdoLoad(0);
        init();
        return elements;
    }

    /**
     * The list of the elements, loaded, after the collection (or its owner) was marked dirty;
     * for a change.
     */
    protected final ArrayList change() {
        jdoPrepareWrite(0, FIELD_NAME);
        init();
        return elements;
    }

    /**
     * A new empty collection of the same class, for the results of the set operations.
     */
    protected final PCollection newEmpty() {
        return (PCollection) newEmptyInstance();
    }

    /**
     * The copy has the same elements and no state manager.
     */
    public Object clone() {
        ArrayList list = content();
        PCollection copy = (PCollection) super.clone();
        copy.elements = new ArrayList(list);
        copy.temp = null;
        return copy;
    }

    // ----------------------------------------------------------------- the persistent field

    protected void provideField(int field) {
        if (field != 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        init();
        jdoStateManager.providedObjectField(this, 0, elements.toArray());
    }

    /**
     * A null array gives an empty collection. The elements are taken in on first use.
     */
    protected void replaceField(int field) {
        if (field != 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        Object[] value = (Object[]) jdoStateManager.replacingObjectField(this, 0);
        elements.clear();
        temp = value;
    }

    protected void copyField(PObject other, int field) {
        if (field != 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        PCollection o = (PCollection) other;
        o.init();
        elements.clear();
        temp = null;
        elements.addAll(o.elements);
    }

    // ----------------------------------------------------------------- TrackedJavaCollection

    public StateManager _pt_getStateManager() {
        return jdoStateManager;
    }

    public Object tempGet() {
        return temp;
    }

    public void tempSet(Object[] elements) {
        this.elements.clear();
        temp = elements;
    }

    // ----------------------------------------------------------------- Collection

    public int size() {
        return content().size();
    }

    public boolean isEmpty() {
        return content().isEmpty();
    }

    public boolean contains(Object o) {
        return content().contains(o);
    }

    public boolean containsAll(Collection c) {
        return content().containsAll(c);
    }

    public Object[] toArray() {
        return content().toArray();
    }

    public Object[] toArray(Object[] a) {
        return content().toArray(a);
    }

    /**
     * The iterator's remove changes the collection as remove does.
     */
    public Iterator iterator() {
        return new Itr();
    }

    /**
     * Adds the element, unless the collection does not allow duplicates and contains it.
     */
    public boolean add(Object o) {
        if (!allowsDuplicates() && content().contains(o)) {
            return false;
        }
        change().add(o);
        return true;
    }

    /**
     * Removes the first occurrence of the element.
     */
    public boolean remove(Object o) {
        int i = content().indexOf(o);
        if (i < 0) {
            return false;
        }
        change().remove(i);
        return true;
    }

    public boolean addAll(Collection c) {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            changed |= add(i.next());
        }
        return changed;
    }

    public boolean removeAll(Collection c) {
        boolean changed = false;
        for (Iterator i = iterator(); i.hasNext();) {
            if (c.contains(i.next())) {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }

    public boolean retainAll(Collection c) {
        boolean changed = false;
        for (Iterator i = iterator(); i.hasNext();) {
            if (!c.contains(i.next())) {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }

    public void clear() {
        if (!content().isEmpty()) {
            change().clear();
        }
    }

    public String toString() {
        return content().toString();
    }

    // ----------------------------------------------------------------- DCollection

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

    /**
     * Walks the elements by position.
     */
    private final class Itr implements Iterator {
        private int cursor;
        private int last = -1;

        public boolean hasNext() {
            return cursor < size();
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            last = cursor++;
            return content().get(last);
        }

        public void remove() {
            if (last < 0) {
                throw new IllegalStateException();
            }
            change().remove(last);
            cursor = last;
            last = -1;
        }
    }
}
