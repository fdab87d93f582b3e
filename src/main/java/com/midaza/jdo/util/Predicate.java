package com.midaza.jdo.util;

/**
 * A condition on objects, e.g. for {@link FilteringIterator}.
 */
public interface Predicate {

    /**
     * Whether the object meets the condition.
     */
    boolean predicate(Object object);
}
