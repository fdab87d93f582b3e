/*
 * Keeps a LinkedList whose elements arrive as one array and are appended only on first use.
 * tempSet parks the array, and the private init appends it with super.add at the top of each
 * reading, changing and view method, then drops it. Changing methods, the deque operations
 * included, call dirty, which passes the state manager to Tracking.makeDirty, before they
 * delegate. Iterators and sub lists are wrapped by Tracking with this list as owner.
 */
package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;

import javax.jdo.spi.StateManager;

/**
 * The tracked form of java.util.LinkedList.
 * <p>
 * Every method takes in the pending content first (see {@link LazyInitializableCollection}).
 * The methods that change the content, and the views that are handed out, mark the owner dirty
 * before a change.
 */
public class TrackedLinkedList extends LinkedList implements TrackedJavaCollection {

    /**
     * The state manager of the owner, or null.
     */
    private transient StateManager jdoStateManager;

    /**
     * The pending elements, or null; see {@link #tempSet(Object[])}.
     */
    private Object[] temp;

    public TrackedLinkedList() {
    }

    public StateManager _pt_getStateManager() {
        return jdoStateManager;
    }

    public void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = sm;
    }

    /**
     * Reads the pending elements without appending them, and returns null once init has run.
     */
    public Object tempGet() {
        return temp;
    }

    public void tempSet(Object[] elements) {
        // super.clear skips the override, so the old pending array is not appended and no dirty
        // call is made. The current elements are dropped.
        super.clear();
        temp = elements;
    }

    /**
     * Takes in the pending elements.
     */
    private void init() {
        if (temp != null) {
            Object[] elements = temp;
            // Cleared before appending so a nested call finds nothing pending. Elements keep array
            // order, nulls and duplicates included: {x, null, x} gives size 3, with x at index 0
            // and index 2.
            temp = null;
            for (int i = 0; i < elements.length; i++) {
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
        init();
        // LinkedList.clone fills the copy by calling add on it, and here that add is the override.
        // Because the field is null while super.clone runs, those calls and the copy carry no
        // state manager. The finally block restores it even if cloning throws.
        StateManager sm = jdoStateManager;
        jdoStateManager = null;
        try {
            return super.clone();
        } finally {
            jdoStateManager = sm;
        }
    }

    // reading

    public int size() {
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
        // Indexes count the pending elements because init ran first. With three pending, get(2)
        // returns the third and get(3) throws IndexOutOfBoundsException.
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

    public Object element() {
        // Throws NoSuchElementException on an empty list, as getFirst and getLast do. The peek
        // methods return null instead.
        init();
        return super.element();
    }

    public Object getFirst() {
        init();
        return super.getFirst();
    }

    public Object getLast() {
        init();
        return super.getLast();
    }

    public Object peek() {
        init();
        return super.peek();
    }

    public Object peekFirst() {
        init();
        return super.peekFirst();
    }

    public Object peekLast() {
        init();
        return super.peekLast();
    }


    // changing

    public boolean add(Object o) {
        init();
        // dirty runs first, whatever the outcome: remove of an absent element, or set with a bad
        // index, has still called Tracking.makeDirty.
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
        // Protected, so only a subclass or inherited list code reaches it. Those callers still get
        // the pending elements taken in and the dirty call.
        init();
        dirty();
        super.removeRange(fromIndex, toIndex);
    }

    public void addFirst(Object o) {
        init();
        dirty();
        super.addFirst(o);
    }

    public void addLast(Object o) {
        init();
        dirty();
        super.addLast(o);
    }

    public boolean offer(Object o) {
        init();
        // LinkedList.offer delegates to add, which here is the override, so init and dirty run a
        // second time.
        dirty();
        return super.offer(o);
    }

    public boolean offerFirst(Object o) {
        init();
        dirty();
        return super.offerFirst(o);
    }

    public boolean offerLast(Object o) {
        init();
        dirty();
        return super.offerLast(o);
    }

    public Object poll() {
        init();
        // On an empty list, poll returns null, and pop or removeFirst throw
        // NoSuchElementException. In each case dirty has already run.
        dirty();
        return super.poll();
    }

    public Object pollFirst() {
        init();
        dirty();
        return super.pollFirst();
    }

    public Object pollLast() {
        init();
        dirty();
        return super.pollLast();
    }

    public Object pop() {
        init();
        dirty();
        return super.pop();
    }

    public void push(Object o) {
        init();
        dirty();
        super.push(o);
    }

    public Object remove() {
        init();
        dirty();
        return super.remove();
    }

    public Object removeFirst() {
        init();
        dirty();
        return super.removeFirst();
    }

    public Object removeLast() {
        init();
        dirty();
        return super.removeLast();
    }

    public boolean removeFirstOccurrence(Object o) {
        init();
        dirty();
        return super.removeFirstOccurrence(o);
    }

    public boolean removeLastOccurrence(Object o) {
        init();
        dirty();
        return super.removeLastOccurrence(o);
    }


    // views

    public Iterator iterator() {
        init();
        return (Iterator) Tracking.view(this, super.iterator(), Iterator.class);
    }

    public ListIterator listIterator() {
        init();
        return (ListIterator) Tracking.view(this, super.listIterator(), ListIterator.class);
    }

    public ListIterator listIterator(int index) {
        init();
        return (ListIterator) Tracking.view(this, super.listIterator(index), ListIterator.class);
    }

    public List subList(int fromIndex, int toIndex) {
        init();
        // Tracking.view gets this list as owner. Running init first lets the indexes count pending
        // elements: subList(1, 3) on five elements covers indexes 1 and 2, and a toIndex of 6
        // throws IndexOutOfBoundsException.
        return (List) Tracking.view(this, super.subList(fromIndex, toIndex), List.class);
    }

    public Iterator descendingIterator() {
        init();
        return (Iterator) Tracking.view(this, super.descendingIterator(), Iterator.class);
    }
}
