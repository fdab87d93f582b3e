package com.midaza.rt.db.model;

import javax.jdo.InstanceCallbacks;

/**
 * A persistent class of the tests whose objects refuse to be stored while {@link #refuse} is set.
 */
public class Guarded implements InstanceCallbacks {
    public static boolean refuse;

    int value;

    Guarded() {
    }

    public Guarded(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }

    public void jdoPreStore() {
        if (refuse)
            throw new IllegalStateException("refused");
    }

    public void jdoPostLoad() {
    }

    public void jdoPreClear() {
    }

    public void jdoPreDelete() {
    }
}
