// Stand-in for the host's org.openide.execution.NbClassPath (openide 3.x).
package org.openide.execution;

import java.io.File;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.filesystems.LocalFileSystem;

public class NbClassPath {
    /** The file on disk, or null for a file of a filesystem that is not a local directory. */
    public static File toFile(FileObject fo) {
        try {
            if (fo.getFileSystem() instanceof LocalFileSystem) {
                File root = ((LocalFileSystem) fo.getFileSystem()).getRootDirectory();
                String path = fo.getPackageNameExt('/', '.');
                return (path.length() == 0) ? root : new File(root, path);
            }
        } catch (FileStateInvalidException e) {
        }
        return null;
    }
}
