/*
 * Checked exception for rejected class data; toString prefixes the message with "InvalidClassFile:
 * ".
 */
package com.midaza.tools.util.bytecode;

public class InvalidClassFileException extends Exception {
    public InvalidClassFileException(String s) {
        super(s);
    }

    public String toString() {
        return "InvalidClassFile: " + getMessage();
    }
}
