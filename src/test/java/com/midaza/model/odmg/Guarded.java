package com.midaza.model.odmg;

import com.midaza.odmg.ConstraintViolation;
import com.midaza.odmg.Constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * A persistent class with the ODMG callbacks: it logs each call with its value and refuses to be
 * written with a negative value.
 */
public class Guarded implements Constraints {
    public static List log = new ArrayList();

    private int value;

    public Guarded(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void preWrite() throws ConstraintViolation {
        log.add("preWrite " + value);
        if (value < 0)
            throw new ConstraintViolation(new IllegalArgumentException("negative value " + value));
    }

    public void preDelete() throws ConstraintViolation {
        log.add("preDelete " + value);
    }

    public void postRead() {
        log.add("postRead " + value);
    }
}
