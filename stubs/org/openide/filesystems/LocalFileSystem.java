// Stand-in for the host's org.openide.filesystems.LocalFileSystem (openide 3.x): a directory on
// disk.
package org.openide.filesystems;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

/**
 * Answers each path query from the disk under the canonical root; the change stamp is modification
 * time times 31 plus length.
 */
public class LocalFileSystem extends AbstractFileSystem {
    private File root;

    public LocalFileSystem() {
    }

    public File getRootDirectory() {
        return root;
    }

    public void setRootDirectory(File dir) throws PropertyVetoException, IOException {
        if (!dir.isDirectory())
            throw new IOException(dir + " is no directory");
        root = dir.getCanonicalFile();
    }

    public String getSystemName() {
        return (root == null) ? "" : root.getPath();
    }

    private File file(String path) {
        return (root == null) ? null : new File(root, path);
    }

    boolean exists(String path) {
        return root != null && file(path).exists();
    }

    boolean folder(String path) {
        return root != null && file(path).isDirectory();
    }

    String[] children(String path) {
        String[] names = file(path).list();
        return (names == null) ? new String[0] : names;
    }

    long stamp(String path) {
        File f = file(path);
        return f.lastModified() * 31 + f.length();
    }
}
