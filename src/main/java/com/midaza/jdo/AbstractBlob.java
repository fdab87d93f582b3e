package com.midaza.jdo;

import com.midaza.rt.db.BlobAdapter;
import com.midaza.rt.db.LocalBlob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of the blob classes of the bindings: a field value that holds an unstructured
 * sequence of bytes, read and written through streams. The bytes are kept by the blob
 * implementation of the backend ({@link LocalBlob}); a blob without one is transient and holds
 * no bytes.
 */
public abstract class AbstractBlob {

    private final LocalBlob implementation;

    /**
     * @param implementation the backend's blob, or null for a transient blob
     */
    protected AbstractBlob(BlobAdapter implementation) {
        this.implementation = (LocalBlob) implementation;
    }

    /**
     * The backend's blob, or null if the blob is transient.
     */
    public final LocalBlob _pt_getImplementation() {
        return implementation;
    }

    /**
     * A blob of the same class over the given implementation, e.g. a duplicate of this blob's.
     * @param managed whether the implementation is written with its owner
     */
    public abstract AbstractBlob makeCopy(BlobAdapter implementation, boolean managed);

    /**
     * The number of bytes.
     */
    public int getSize() {
        return implementation.getSize();
    }

    /**
     * Deletes the bytes that the backend stores apart from the owner of the blob.
     */
    public void delete() {
        implementation.delete();
    }

    /**
     * A stream over the bytes, from the first on.
     */
    public InputStream getInputStream() {
        return new BlobInputStream(implementation);
    }

    /**
     * A stream that replaces the bytes: opening it empties the blob, and each write appends.
     */
    public OutputStream getOutputStream() {
        implementation.setSize(0);
        return new BlobOutputStream(implementation);
    }

    private static final class BlobInputStream extends InputStream {
        private final LocalBlob blob;
        private int position;

        BlobInputStream(LocalBlob blob) {
            this.blob = blob;
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            byte[] buffer = off == 0 && len == b.length ? b : new byte[len];
            int n = blob.read(position, buffer);
            if (n <= 0) {
                return -1;
            }
            if (buffer != b) {
                System.arraycopy(buffer, 0, b, off, n);
            }
            position += n;
            return n;
        }

        public int available() throws IOException {
            return Math.max(blob.getSize() - position, 0);
        }

        public long skip(long n) throws IOException {
            long skipped = Math.max(Math.min(n, (long) available()), 0);
            position += (int) skipped;
            return skipped;
        }
    }

    private static final class BlobOutputStream extends OutputStream {
        private final LocalBlob blob;
        private int position;

        BlobOutputStream(LocalBlob blob) {
            this.blob = blob;
        }

        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return;
            }
            byte[] buffer = off == 0 && len == b.length ? b : new byte[len];
            if (buffer != b) {
                System.arraycopy(b, off, buffer, 0, len);
            }
            int n = blob.write(position, buffer);
            if (n != len) {
                throw new IOException("cannot write to blob at " + position);
            }
            position += n;
        }

        public void flush() throws IOException {
            blob.flush();
        }
    }
}
