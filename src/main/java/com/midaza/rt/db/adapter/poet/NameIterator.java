/*
 * Hands out the given names once each, in array order, without removing any.
 */
package com.midaza.rt.db.adapter.poet;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The names of the named roots, as the transaction sees them.
 */
public class NameIterator implements Iterator {
	private final String[] names;
	/**
	 * Index of the next name to return; it only grows, so a used iterator cannot restart.
	 */
	private int pos;

	NameIterator(String[] names) {
		this.names = names;
	}

	/**
	 * The total count of names, however many were already returned.
	 */
	public int size() {
		return names.length;
	}

	public boolean hasNext() {
		return pos < names.length;
	}

	public Object next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return names[pos++];
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
