// Stand-in for the host's org.openide.filesystems.FileChangeAdapter (openide 3.x).
package org.openide.filesystems;

public class FileChangeAdapter implements FileChangeListener {
    public void fileChanged(FileEvent fe) {
    }
}
