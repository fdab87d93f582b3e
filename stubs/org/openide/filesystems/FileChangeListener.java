// Stand-in for the host's org.openide.filesystems.FileChangeListener (openide 3.x).
package org.openide.filesystems;

public interface FileChangeListener extends java.util.EventListener {
    void fileChanged(FileEvent fe);
}
