package com.midaza.tools.browser.objecttree;

import com.midaza.odmg.util.MapOfStringToObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Special iterator class, that iterates over (and generates items for) maps.
 * The class only can handle {@link MapOfStringToObject}, and <code>Map</code>-based objects.
 */
public class MapIterator implements Iterator {
    private Iterator keys;
    private Iterator values;
    /**
     * Alternates between the two iterators: false means the next call returns a key, true means it
     * returns the value of the key just returned.
     */
    private boolean valueIsNext = false;

    /**
     * Default constructor.
     * 
     * @param theMap The {@link MapOfStringToObject} object to iterate over.
     */
    public MapIterator(final MapOfStringToObject theMap) {
        keys = theMap.keySet().iterator();
        values = theMap.values().iterator();
    }

    /**
     * Default constructor.
     * 
     * @param theMap The <code>Map</code> object to iterate over.
     */
    public MapIterator(final Map theMap) {
        keys = theMap.keySet().iterator();
        values = theMap.values().iterator();
    }

    /**
     * Returns whether at least one element is left.
     * 
     * @return <code>true</code>, iff there is at least one more element.
     */
    public boolean hasNext() {
        // Stays true after the last key while its value is still pending, so every key is followed
        // by its value.
        return valueIsNext || keys.hasNext();
    }

    /**
     * Returns the next element.
     * 
     * @return The next element.
     */
    public Object next() {
        // For {a=1, b=2} the sequence is a, 1, b, 2, as long as keySet() and values() iterate the
        // map in the same order.
        final Object theObject = valueIsNext ? values.next() : keys.next();
        valueIsNext = valueIsNext ? false : true;
        return theObject;
    }

    /**
     * Removes the current element.
     */
    public void remove() {
        throw new UnsupportedOperationException("Method remove() not supported.");
    }
}
