// Stand-in for the host's org.openide.filesystems.FileEvent (openide 3.x).
package org.openide.filesystems;

public class FileEvent extends java.util.EventObject {
    public FileEvent(FileObject src) {
        super(src);
    }

    public final FileObject getFile() {
        return (FileObject) getSource();
    }
}
