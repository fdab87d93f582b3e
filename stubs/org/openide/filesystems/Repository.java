// Stand-in for the host's org.openide.filesystems.Repository (openide 3.x): the mounted
// filesystems.
package org.openide.filesystems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Only lists mounted filesystems; adding skips duplicates and, unlike the host, fires no event.
 */
public class Repository {
    private final List fileSystems = new ArrayList();

    public synchronized Enumeration getFileSystems() {
        return Collections.enumeration(new ArrayList(fileSystems));
    }

    public Enumeration fileSystems() {
        return getFileSystems();
    }

    public synchronized FileSystem[] toArray() {
        return (FileSystem[]) fileSystems.toArray(new FileSystem[0]);
    }

    public synchronized void addFileSystem(FileSystem fs) {
        if (!fileSystems.contains(fs))
            fileSystems.add(fs);
    }

    synchronized boolean contains(FileSystem fs) {
        return fileSystems.contains(fs);
    }
}
