package com.midaza.rt.util.misc;

/**
 * Orders two objects for Arrays.sort.
 */
public interface Comparator
{
    /**
     * Returns a negative number, zero or a positive number as o1 is less
     * than, equal to or greater than o2.
     */
    int compare(Object o1, Object o2);
}
