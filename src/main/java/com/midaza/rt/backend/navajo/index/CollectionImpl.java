/*
 * Holds BTEntry references in a growable array whose first count slots are live, and sorts them
 * stably with a merge sort that uses insertion sort on short runs. remove and removeRange shift
 * later entries left and null the freed tail slots.
 */
package com.midaza.rt.backend.navajo.index;

/** a collection of BTEntry objects. similar to java.util.Vector */
public final class CollectionImpl {
    private static final BTEntry[] EMPTY = new BTEntry[0];
    private static final int INSERTION_SORT_LEN = 7;
    private static final int MIN_CAPACITY = 8;
    private BTEntry elements[];
    private int count;

    public CollectionImpl() {
        this.elements = EMPTY;
        count = 0;
    }

    public CollectionImpl(int capacity) {
        this.elements = EMPTY;
        count = 0;
        ensureCapacity(capacity);
    }

    public void add(BTEntry e) {
        if (count == elements.length) {
            BTEntry old[] = elements;
            // Doubles the capacity, or starts at MIN_CAPACITY when empty, so lengths go 0, 8, 16
            // as entries 1 and 9 arrive.
            BTEntry tmp[] = new BTEntry[old.length == 0 ? MIN_CAPACITY : old.length << 1];
            System.arraycopy(old, 0, tmp, 0, count);
            elements = tmp;
        }
        elements[count++] = e;
    }

    int capacity() {
        return elements.length;
    }

    public void clear() {
        elements = EMPTY;
        count = 0;
    }

    private static final int compare(BTEntry o1, BTEntry o2) throws IndexException {
        return o1.compare(o2);
    }

    public void ensureCapacity(int minCapacity) {
        if (elements.length < minCapacity) {
            BTEntry old[] = elements;
            // Allocates one slot more than asked; later adds double from this length.
            elements = new BTEntry[minCapacity + 1];
            System.arraycopy(old, 0, elements, 0, count);
        }
    }

    public BTEntry get(int i) {
        return elements[i];
    }

    /**
     * Sorts [low, high) into dest. src must hold the same entries on entry, because each half is
     * sorted into src with dest as scratch and then merged back into dest. Ranges under 7 are
     * insertion-sorted in dest alone.
     */
    private static final void mergeSort(BTEntry src[], BTEntry dest[], int low, int high) throws IndexException {
        int length = high - low;
        if (length < INSERTION_SORT_LEN) {
            for (int i = low; i < high; i++) {
                int j = i;
                BTEntry t;
                // Swaps dest[j] one step left while its left neighbour compares greater, so equal
                // entries keep their order.
                for (; j > low && compare(dest[j - 1], dest[j]) > 0; dest[j] = dest[j - 1], dest[--j] = t)
                    t = dest[j];
            }
            return;
        }
        // Addition binds tighter than the shift, so this is (low + high) / 2: low 0 and high 20
        // give 10.
        int mid = low + high >> 1;
        mergeSort(dest, src, low, mid);
        mergeSort(dest, src, mid, high);
        if (compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, low, length);
            return;
        }
        // Ties take the left entry, which keeps the sort stable.
        for (int i = low, p = low, q = mid; i < high; i++)
            if (q >= high || p < mid && compare(src[p], src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
    }

    public void remove(int i) {
        int k = count - 1;
        if (i != k) {
            System.arraycopy(elements, i + 1, elements, i, k - i);
        }
        elements[k] = null;
        count = k;
    }

    public void removeRange(int start, int end) {
        // Example: count 10, start 2, end 5 copies entries 5..9 to 2..6, then k is 7 and slots 9,
        // 8 and 7 are nulled.
        int i = count - end;
        if (i > 0) {
            System.arraycopy(elements, end, elements, start, i);
        }
        int k = count - (end - start);
        i = count;
        while (i != k) {
            elements[--i] = null;
        }
        count = k;
    }

    BTEntry set(int i, BTEntry val) {
        BTEntry old = elements[i];
        elements[i] = val;
        return old;
    }

    public int size() {
        return count;
    }

    public void sort() throws IndexException {
        if (count < INSERTION_SORT_LEN) {
            // Below 7 entries only the insertion branch runs, and it never reads src, so null is
            // passed.
            mergeSort(null, elements, 0, count);
            return;
        }
        BTEntry clone[] = (BTEntry[])elements.clone();
        mergeSort(clone, elements, 0, count);
    }
}
