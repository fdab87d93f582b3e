/*
 * getInstance returns null for type 0 and otherwise a ChecksumImp, which accepts only types 1 and
 * 2 and throws for any other.
 */
package com.midaza.rt.backend.navajo.backend;

public abstract class Checksum {

    public static Checksum getInstance(int checksumType) {
        Checksum result = null;
        // type 0 means no checksum
        if (checksumType != 0) {
            result = new ChecksumImp(checksumType);
        }
        return result;
    }

    public abstract long getValue();

    public abstract void reset();

    public abstract void update(int i);

    public abstract void update(byte[] bytes, int offset, int length);
}
