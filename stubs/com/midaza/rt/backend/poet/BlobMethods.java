package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Blob;

import java.util.Arrays;

/**
 * Stands in for the blob calls of the native kernel (see {@link Kernel}): the bytes of a blob
 * behind a handle; writers store a copy of them with the object.
 */
public final class BlobMethods {
    private BlobMethods() {
    }

    public static int _construct() {
        return Kernel.handle(new Blob());
    }

    public static int _duplicate(int hdl) {
        Blob b = new Blob();
        b.bytes = Kernel.blob(hdl).bytes.clone();
        return Kernel.handle(b);
    }

    public static void _dispose(int hdl) {
        Kernel.release(hdl);
    }

    public static int _getSize(int hdl) {
        return Kernel.blob(hdl).bytes.length;
    }

    public static void _setSize(int hdl, int size) {
        Blob b = Kernel.blob(hdl);
        b.bytes = Arrays.copyOf(b.bytes, size);
    }

    /** Reads from offset into buf; the number of bytes read, -1 at the end. */
    public static int _read(int hdl, int offset, byte[] buf) {
        byte[] bytes = Kernel.blob(hdl).bytes;
        if (offset >= bytes.length)
            return -1;
        int n = Math.min(buf.length, bytes.length - offset);
        System.arraycopy(bytes, offset, buf, 0, n);
        return n;
    }

    /** Writes buf at offset, extending the blob; -1 if offset lies beyond the end. */
    public static int _write(int hdl, int offset, byte[] buf) {
        Blob b = Kernel.blob(hdl);
        if (offset > b.bytes.length)
            return -1;
        if (offset + buf.length > b.bytes.length)
            b.bytes = Arrays.copyOf(b.bytes, offset + buf.length);
        System.arraycopy(buf, 0, b.bytes, offset, buf.length);
        return buf.length;
    }
}
