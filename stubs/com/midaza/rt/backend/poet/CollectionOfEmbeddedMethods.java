package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Coll;

import java.util.Map;

/**
 * Stands in for the calls of the native kernel on collections of embedded objects (see
 * {@link Kernel}): their elements are records written and read through embedded accessors.
 */
public final class CollectionOfEmbeddedMethods {
    private CollectionOfEmbeddedMethods() {
    }

    /** Starts reading at the first element; returns the number of elements. */
    public static int _startReading(int txnHdl, int collHdl) {
        Coll c = Kernel.coll(collHdl);
        c.readIndex = 0;
        return c.elements.size();
    }

    /** Loads the next element into the reader. */
    public static void _readElement(int txnHdl, int dbHdl, int readerHdl, int collHdl) {
        Coll c = Kernel.coll(collHdl);
        if (c.readIndex >= c.elements.size())
            throw Kernel.error(Kernel.END_OF_LIST, "no more elements");
        Kernel.acc(readerHdl).load((Map<String, Object>) c.elements.get(c.readIndex++));
    }

    public static void _startWriting(int txnHdl, int collHdl, int capacity) {
        Kernel.coll(collHdl).elements.clear();
    }

    /** Adds the record the writer holds. */
    public static void _writeElement(int txnHdl, int writerHdl, int collHdl) {
        Kernel.coll(collHdl).elements.add(Kernel.acc(writerHdl).takeRecord());
    }

    public static void _endWriting(int txnHdl, int collHdl) {
        Kernel.coll(collHdl);
    }
}
