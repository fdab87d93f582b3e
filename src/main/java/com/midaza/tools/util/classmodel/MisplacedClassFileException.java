/*
 * IOException reporting that a class file held a different class than its location implied. The
 * message names both classes in dotted form, and toString puts a fixed label in front of it.
 */
package com.midaza.tools.util.classmodel;

import java.io.IOException;

/**
 * Thrown when a classfile is in the wrong place.
 */
public class MisplacedClassFileException extends IOException {
    public MisplacedClassFileException(String javaClass,
            String javaClassFoundInByteCode) {
        // Internal names such as "a/B" are shown as "a.B".
        super("Expected class '"
                + javaClass.replace('/', '.')
                + "', found class '"
                + javaClassFoundInByteCode.replace('/', '.')
                + "'.");
    }

    public String toString() {
        return "Misplaced class file: " + getMessage();
    }
}
