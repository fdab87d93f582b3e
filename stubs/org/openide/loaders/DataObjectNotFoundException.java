// Stand-in for the host's org.openide.loaders.DataObjectNotFoundException (openide 3.x).
package org.openide.loaders;

public class DataObjectNotFoundException extends java.io.IOException {
    public DataObjectNotFoundException(org.openide.filesystems.FileObject fo) {
        super(String.valueOf(fo));
    }
}
