package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Spliterator;

import javax.jdo.spi.StateManager;

/**
 * The tracked form of java.util.HashSet, and the implementation of the Set fields.
 * <p>
 * Every method takes in the pending content first (see {@link LazyInitializableCollection}).
 * The methods that change the content, and the views that are handed out, mark the owner dirty
 * before a change.
 */
public class TrackedHashSet extends HashSet implements TrackedJavaCollection {

    /**
     * The state manager of the owner, or null.
     */
    private transient StateManager jdoStateManager;

    /**
     * The pending elements, or null; see {@link #tempSet(Object[])}.
     */
    private Object[] temp;

    public TrackedHashSet() {
    }

    /**
     * A set that takes in the given elements on first use.
     */
    public TrackedHashSet(Object[] elements) {
        tempSet(elements);
    }

    public StateManager _pt_getStateManager() {
        return jdoStateManager;
    }

    public void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = sm;
    }

    public Object tempGet() {
        return temp;
    }

    public void tempSet(Object[] elements) {
        super.clear();
        temp = elements;
    }

    /**
     * Takes in the pending elements.
     */
    private void init() {
        if (temp != null) {
            Object[] elements = temp;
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


    // changing

    public boolean add(Object o) {
        init();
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


    // views

    public Iterator iterator() {
        init();
        return (Iterator) Tracking.view(this, super.iterator(), Iterator.class);
    }
}
