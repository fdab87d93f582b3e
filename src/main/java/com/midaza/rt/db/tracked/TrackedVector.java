/*
 * Keeps a Vector whose content can be handed in as a parked array, and reports changes to the
 * owner's state manager. tempSet empties the vector and parks the array. init runs at the start of
 * each reading, changing and view method and appends the parked elements in array order through
 * Vector.add, so taking them in is not counted as a change. Methods that alter elements call dirty
 * before delegating. Iterators, list iterators and sub lists are wrapped by Tracking.view with
 * this vector as owner. Capacity methods, elements() and spliterator() take in the content but
 * neither mark the owner nor wrap their result.
 */
package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.jdo.spi.StateManager;

/**
 * The tracked form of java.util.Vector.
 * <p>
 * Every method takes in the pending content first (see {@link LazyInitializableCollection}).
 * The methods that change the content, and the views that are handed out, mark the owner dirty
 * before a change.
 */
public class TrackedVector extends Vector implements TrackedJavaCollection {

    /**
     * The state manager of the owner, or null.
     */
    private transient StateManager jdoStateManager;

    /**
     * The pending elements, or null; see {@link #tempSet(Object[])}.
     */
    private Object[] temp;

    /**
     * Vector's no-argument constructor gives its default capacity, and reflective creation through
     * getDeclaredConstructor() needs this constructor.
     */
    public TrackedVector() {
    }

    public StateManager _pt_getStateManager() {
        return jdoStateManager;
    }

    /**
     * With null, dirty stops reporting changes.
     */
    public void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = sm;
    }

    public Object tempGet() {
        return temp;
    }

    public void tempSet(Object[] elements) {
        // Calling Vector.clear directly drops the old content without marking the owner and
        // without first taking in an earlier parked array.
        super.clear();
        temp = elements;
    }

    /**
     * Takes in the pending elements.
     */
    private void init() {
        if (temp != null) {
            Object[] elements = temp;
            // Clearing temp first means a re-entrant call during the loop finds nothing parked.
            temp = null;
            for (int i = 0; i < elements.length; i++) {
                // Order and duplicates are kept, so parked [b, a, b] becomes the vector [b, a, b],
                // and super.add keeps this out of dirty().
                super.add(elements[i]);
            }
        }
    }

    private void dirty() {
        Tracking.makeDirty(jdoStateManager);
    }

    /**
     * The copy has the same content and no owner.
     */
    public Object clone() {
        // Taking in first gives the copy the full content and a null temp.
        init();
        StateManager sm = jdoStateManager;
        // Cleared only around super.clone so the copied field is null, and restored in the finally
        // even if cloning throws.
        jdoStateManager = null;
        try {
            return super.clone();
        } finally {
            jdoStateManager = sm;
        }
    }

    // reading

    public int size() {
        // Reading methods take in parked elements but never call dirty.
        init();
        return super.size();
    }

    public boolean isEmpty() {
        init();
        return super.isEmpty();
    }

    public boolean contains(Object o) {
        init();
        return super.contains(o);
    }

    public boolean containsAll(Collection c) {
        init();
        return super.containsAll(c);
    }

    public Object[] toArray() {
        init();
        return super.toArray();
    }

    public Object[] toArray(Object[] a) {
        init();
        return super.toArray(a);
    }

    public Spliterator spliterator() {
        init();
        return super.spliterator();
    }

    public boolean equals(Object o) {
        init();
        return super.equals(o);
    }

    public int hashCode() {
        init();
        return super.hashCode();
    }

    public String toString() {
        init();
        return super.toString();
    }

    public Object get(int index) {
        // Indexes count parked elements: with three parked, get(2) returns the third instead of
        // throwing on an empty vector.
        init();
        return super.get(index);
    }

    public int indexOf(Object o) {
        init();
        return super.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        init();
        return super.lastIndexOf(o);
    }

    public void ensureCapacity(int minCapacity) {
        // Capacity changes alter no element, so ensureCapacity, trimToSize and capacity never mark
        // the owner.
        init();
        super.ensureCapacity(minCapacity);
    }

    public void trimToSize() {
        init();
        super.trimToSize();
    }

    public void forEach(Consumer action) {
        init();
        super.forEach(action);
    }

    public int capacity() {
        init();
        return super.capacity();
    }

    public void copyInto(Object[] anArray) {
        // anArray must hold at least size() elements, counted after the parked ones are taken in.
        init();
        super.copyInto(anArray);
    }

    public Object elementAt(int index) {
        init();
        return super.elementAt(index);
    }

    public Enumeration elements() {
        // The Enumeration is returned unwrapped; it offers no way to change the content.
        init();
        return super.elements();
    }

    public Object firstElement() {
        init();
        return super.firstElement();
    }

    public Object lastElement() {
        init();
        return super.lastElement();
    }

    public int indexOf(Object o, int index) {
        init();
        return super.indexOf(o, index);
    }

    public int lastIndexOf(Object o, int index) {
        init();
        return super.lastIndexOf(o, index);
    }


    // changing

    public boolean add(Object o) {
        init();
        // dirty comes before the change and regardless of its outcome, so the owner is marked even
        // when the call then throws.
        dirty();
        return super.add(o);
    }

    public boolean addAll(Collection c) {
        init();
        dirty();
        return super.addAll(c);
    }

    public boolean remove(Object o) {
        init();
        dirty();
        return super.remove(o);
    }

    public boolean removeAll(Collection c) {
        init();
        dirty();
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        init();
        dirty();
        return super.retainAll(c);
    }

    public void clear() {
        init();
        dirty();
        super.clear();
    }

    public Object set(int index, Object element) {
        init();
        // An out-of-range index still marks the owner before Vector throws.
        dirty();
        return super.set(index, element);
    }

    public void add(int index, Object element) {
        init();
        dirty();
        super.add(index, element);
    }

    public boolean addAll(int index, Collection c) {
        init();
        dirty();
        return super.addAll(index, c);
    }

    public Object remove(int index) {
        init();
        dirty();
        return super.remove(index);
    }

    protected void removeRange(int fromIndex, int toIndex) {
        // Although protected, it marks the owner like the public changing methods, since it
        // removes elements.
        init();
        dirty();
        super.removeRange(fromIndex, toIndex);
    }

    public boolean removeIf(Predicate filter) {
        init();
        // The owner is marked even when the predicate matches nothing.
        dirty();
        return super.removeIf(filter);
    }

    public void replaceAll(UnaryOperator operator) {
        init();
        dirty();
        super.replaceAll(operator);
    }

    public void sort(Comparator c) {
        init();
        // A null comparator sorts by natural ordering; the owner is marked either way.
        dirty();
        super.sort(c);
    }

    public void addElement(Object obj) {
        init();
        dirty();
        super.addElement(obj);
    }

    public void insertElementAt(Object obj, int index) {
        init();
        dirty();
        super.insertElementAt(obj, index);
    }

    public void removeAllElements() {
        init();
        dirty();
        super.removeAllElements();
    }

    public boolean removeElement(Object obj) {
        init();
        dirty();
        return super.removeElement(obj);
    }

    public void removeElementAt(int index) {
        init();
        dirty();
        super.removeElementAt(index);
    }

    public void setElementAt(Object obj, int index) {
        init();
        dirty();
        super.setElementAt(obj, index);
    }

    public void setSize(int newSize) {
        init();
        // Growing pads with nulls and shrinking drops the tail; even setSize(size()) marks the
        // owner.
        dirty();
        super.setSize(newSize);
    }


    // views

    public Iterator iterator() {
        // Taking in first means the iterator starts from the full content.
        init();
        return (Iterator) Tracking.view(this, super.iterator(), Iterator.class);
    }

    public ListIterator listIterator() {
        init();
        // add, set and remove on the list iterator are among Tracking's changing method names, so
        // each marks the owner first.
        return (ListIterator) Tracking.view(this, super.listIterator(), ListIterator.class);
    }

    public ListIterator listIterator(int index) {
        // index may run from 0 to size() inclusive, counting parked elements, so listIterator(3)
        // is valid with three parked.
        init();
        return (ListIterator) Tracking.view(this, super.listIterator(index), ListIterator.class);
    }

    public List subList(int fromIndex, int toIndex) {
        init();
        // The proxy implements only List, and sub lists taken from it are wrapped again by the
        // handler.
        return (List) Tracking.view(this, super.subList(fromIndex, toIndex), List.class);
    }
}
