/*
 * Presents an iterator as a read-only list, pulling and caching elements only as far as get needs
 * them. size trusts a count given to the constructor, or drains the iterator once and remembers
 * the count.
 */
package com.midaza.tools.browser;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public class ListFromIterator
    extends AbstractList {
    private Iterator iterator;

    private ArrayList list;

    private String itemType;

    private int size = -1;

    public ListFromIterator(Iterator iterator) {
        this.iterator = iterator;
        list = new ArrayList();
    }

    public ListFromIterator(Iterator iterator, int size) {
        this.iterator = iterator;
        this.size = size;
        list = new ArrayList(size);
    }

    private void fillTo(int index) {
        while ( (list.size() <= index) && iterator.hasNext())
            list.add(iterator.next());
    }

    public Object get(int index) {
        fillTo(index);
        return list.get(index);
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public int size() {
        if (size == -1) {
            // list.size() never exceeds Integer.MAX_VALUE, so this reads every remaining element.
            fillTo(Integer.MAX_VALUE);
            size = list.size();
        }

        return size;
    }
}
