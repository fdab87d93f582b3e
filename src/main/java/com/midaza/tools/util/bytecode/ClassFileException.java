/*
 * An unchecked exception whose text is kept in its own field and shown through toString.
 */
package com.midaza.tools.util.bytecode;

public class ClassFileException extends RuntimeException {
    String msg;

    ClassFileException(String msg) {
        this.msg = msg;
    }

    ClassFileException(String msg, Exception x) {
        this.msg = msg + x.toString();
    }

    public String toString() {
        return "ClassFileException: " + msg;
    }
}
