// Stand-in for the host's org.openide.filesystems.AbstractFileSystem (openide 3.x).
package org.openide.filesystems;

public abstract class AbstractFileSystem extends FileSystem {
}
