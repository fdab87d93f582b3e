package com.midaza.rt.jdoql;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The unmodifiable collection that a query execution returns. Query.close(result) closes it:
 * from then on it is empty, and the hasNext() of its iterators, even of those made before, is
 * false.
 */
final class QueryResult extends AbstractCollection {

    private List elements;
    private boolean closed;

    QueryResult(List elements) {
        this.elements = elements;
    }

    void close() {
        closed = true;
        elements = Collections.EMPTY_LIST;
    }

    public int size() {
        return elements.size();
    }

    public Iterator iterator() {
        final Iterator it = elements.iterator();
        return new Iterator() {
            public boolean hasNext() {
                return !closed && it.hasNext();
            }

            public Object next() {
                if (closed)
                    throw new NoSuchElementException();
                return it.next();
            }

            public void remove() {
                throw new UnsupportedOperationException("query results cannot be modified");
            }
        };
    }
}
