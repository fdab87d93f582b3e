/*
 * Keeps a TreeSet whose content can be handed in as a parked array, and reports changes to the
 * owner's state manager. tempSet empties the set and parks the array. init runs at the start of
 * each reading, changing and view method and adds the parked elements through TreeSet.add, so
 * taking them in is not itself counted as a change. Changing methods then call dirty, which hands
 * the state manager to Tracking.makeDirty. View methods pass this set as owner to Tracking.view,
 * so changes made through an iterator or sub set mark the same owner.
 */
package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.TreeSet;

import javax.jdo.spi.StateManager;

/**
 * The tracked form of java.util.TreeSet, and the implementation of the SortedSet fields. Its
 * elements are ordered naturally; a comparator is not kept (see
 * CollectionHelper.checkCollection).
 * <p>
 * Every method takes in the pending content first (see {@link LazyInitializableCollection}).
 * The methods that change the content, and the views that are handed out, mark the owner dirty
 * before a change.
 */
public class TrackedTreeSet extends TreeSet implements TrackedJavaCollection {

    /**
     * The state manager of the owner, or null.
     */
    private transient StateManager jdoStateManager;

    /**
     * The pending elements, or null; see {@link #tempSet(Object[])}.
     */
    private Object[] temp;

    /**
     * TreeSet's no-argument constructor gives natural ordering, and reflective creation through
     * getDeclaredConstructor() relies on this constructor existing.
     */
    public TrackedTreeSet() {
    }

    public StateManager _pt_getStateManager() {
        return jdoStateManager;
    }

    /**
     * Passing null detaches the set, after which dirty does nothing.
     */
    public void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = sm;
    }

    /**
     * Returns the parked array, or null once init has taken it in; it is typed Object although it
     * holds an Object[].
     */
    public Object tempGet() {
        return temp;
    }

    public void tempSet(Object[] elements) {
        // Calls TreeSet.clear directly, so the old content is dropped without taking in an earlier
        // parked array or marking the owner dirty.
        super.clear();
        // Parked elements are neither sorted nor checked here; ordering, duplicate removal and any
        // ClassCastException for non-comparable elements come only when init adds them.
        temp = elements;
    }

    /**
     * Takes in the pending elements.
     */
    private void init() {
        if (temp != null) {
            Object[] elements = temp;
            // temp is cleared before the loop, so a call that re-enters this set while elements
            // are being added finds nothing parked and does not start over.
            temp = null;
            for (int i = 0; i < elements.length; i++) {
                // super.add keeps this out of dirty(); duplicates collapse, so parked [b, a, b]
                // becomes the set [a, b].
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
        // Taking in first means the copy gets the full content and a null temp.
        init();
        StateManager sm = jdoStateManager;
        // Cleared only around super.clone, whose field copy would otherwise give the copy this
        // set's owner; the finally puts it back even if cloning throws.
        jdoStateManager = null;
        try {
            return super.clone();
        } finally {
            jdoStateManager = sm;
        }
    }

    // reading

    public int size() {
        // Reading methods take in parked elements but never call dirty, even though init changes
        // the underlying TreeSet.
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
        // equals and hashCode see the taken-in content, so a set whose elements are still parked
        // does not compare as empty.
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

    public Comparator comparator() {
        // The result is null, because the no-argument TreeSet constructor uses natural ordering.
        init();
        return super.comparator();
    }

    public Object first() {
        // Parked elements count here: with parked [3, 1], first returns 1 rather than throwing
        // NoSuchElementException on an empty set.
        init();
        return super.first();
    }

    public Object last() {
        init();
        return super.last();
    }

    public Object lower(Object e) {
        init();
        return super.lower(e);
    }

    public Object floor(Object e) {
        init();
        return super.floor(e);
    }

    public Object ceiling(Object e) {
        init();
        return super.ceiling(e);
    }

    public Object higher(Object e) {
        init();
        return super.higher(e);
    }


    // changing

    public boolean add(Object o) {
        init();
        // dirty runs before the change whatever its outcome, so adding an element already present
        // still marks the owner while returning false.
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

    public Object pollFirst() {
        init();
        // The owner is marked even when the set is empty and null comes back.
        dirty();
        return super.pollFirst();
    }

    public Object pollLast() {
        init();
        dirty();
        return super.pollLast();
    }


    // views

    public Iterator iterator() {
        // Taking in first means the view starts from the full content.
        init();
        // The proxy implements only Iterator; its remove is among Tracking's changing method
        // names, so it marks the owner before removing.
        return (Iterator) Tracking.view(this, super.iterator(), Iterator.class);
    }

    public Iterator descendingIterator() {
        init();
        return (Iterator) Tracking.view(this, super.descendingIterator(), Iterator.class);
    }

    /**
     * Views returned by this view, such as its own headSet, are wrapped again by the handler.
     */
    public NavigableSet descendingSet() {
        init();
        return (NavigableSet) Tracking.view(this, super.descendingSet(), NavigableSet.class);
    }

    /**
     * The SortedSet overloads return proxies that implement only SortedSet, so the result cannot
     * be cast to NavigableSet even though TreeSet's own view is one.
     */
    public SortedSet headSet(Object toElement) {
        init();
        return (SortedSet) Tracking.view(this, super.headSet(toElement), SortedSet.class);
    }

    public NavigableSet headSet(Object toElement, boolean inclusive) {
        init();
        return (NavigableSet) Tracking.view(this,
            super.headSet(toElement, inclusive), NavigableSet.class);
    }

    public SortedSet tailSet(Object fromElement) {
        init();
        return (SortedSet) Tracking.view(this, super.tailSet(fromElement), SortedSet.class);
    }

    public NavigableSet tailSet(Object fromElement, boolean inclusive) {
        init();
        return (NavigableSet) Tracking.view(this,
            super.tailSet(fromElement, inclusive), NavigableSet.class);
    }

    public SortedSet subSet(Object fromElement, Object toElement) {
        init();
        return (SortedSet) Tracking.view(this,
            super.subSet(fromElement, toElement), SortedSet.class);
    }

    public NavigableSet subSet(Object fromElement, boolean fromInclusive, Object toElement,
                               boolean toInclusive) {
        init();
        return (NavigableSet) Tracking.view(this,
            super.subSet(fromElement, fromInclusive, toElement, toInclusive), NavigableSet.class);
    }
}
