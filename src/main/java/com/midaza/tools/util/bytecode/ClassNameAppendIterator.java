/*
 * Queues class names so new ones can be added while iterating: append adds at the end, and next
 * returns names in insertion order. Names appended mid-iteration are therefore reached later.
 * Nothing is removed. Calling next past the end throws Vector's ArrayIndexOutOfBoundsException, so
 * check hasNext first.
 */
package com.midaza.tools.util.bytecode;

import java.util.Vector;

/**
 * A class name iterator that implements AppendIterator by appending to an
 * internal list.
 */
public class ClassNameAppendIterator implements AppendIterator {

    private Vector vectorOfStrings = new Vector();
    private int index;


    public ClassNameAppendIterator(String s) {
        vectorOfStrings.addElement(s);
        index = 0;
    }


    public ClassNameAppendIterator(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            vectorOfStrings.addElement(strings[i]);
        }
        index = 0;
    }


    public void append(String s) {
        vectorOfStrings.addElement(s);
    }


    public boolean hasNext() {
        return index < vectorOfStrings.size();
    }


    public String next() {
        return (String) vectorOfStrings.elementAt(index++);
    }

}
