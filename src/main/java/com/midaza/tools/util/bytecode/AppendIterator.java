/*
 * A string iterator that also accepts new strings.
 */
package com.midaza.tools.util.bytecode;

public interface AppendIterator {
    void append(String s);

    boolean hasNext();

    String next();
}
