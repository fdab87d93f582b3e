package com.midaza.rt.jdoql;

/**
 * Thrown while a filter is evaluated where Java would throw a NullPointerException or a
 * ClassCastException: on navigation through a null reference, on arithmetic with null and on a
 * cast that fails. The filter is false for the binding of the variables being tried (see Node).
 */
final class Unsatisfied extends RuntimeException {

    static final Unsatisfied INSTANCE = new Unsatisfied();

    private Unsatisfied() {
        super("unsatisfied", null, false, false);
    }
}
