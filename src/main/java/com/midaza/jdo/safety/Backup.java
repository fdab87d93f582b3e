package com.midaza.jdo.safety;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The target of an online backup, taken with
 * <code>LocalPersistenceManager.backup(Backup)</code> while the database stays open. The
 * database hands {@link #write(InputStream)} a stream over a consistent image of its file; the
 * image is written to the output stream the backup was made with. A database created from the
 * image (backend option initDbFromFile) restores it.
 * <p>
 * Subclasses may override write to store the image elsewhere.
 */
public class Backup {

    private final OutputStream out;

    /**
     * @param out receives the image; it is flushed but not closed
     */
    public Backup(OutputStream out) {
        this.out = out;
    }

    /**
     * Copies the image to the output stream, up to the end of the given stream. The caller
     * closes the given stream.
     */
    public void write(InputStream image) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = image.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
