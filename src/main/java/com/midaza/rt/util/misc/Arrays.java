package com.midaza.rt.util.misc;

/**
 * Array helpers that take this package's Comparator.
 */
public class Arrays
{
    private Arrays()
    {
    }

    /**
     * Sorts the array in place into the comparator's order. The sort is
     * stable.
     */
    public static void sort(Object[] array, Comparator comparator)
    {
        java.util.Arrays.sort(array, comparator::compare);
    }
}
