// Stand-in for the host's org.openide.loaders.ExtensionList (openide 3.x).
package org.openide.loaders;

import java.util.HashSet;
import java.util.Set;

import org.openide.filesystems.FileObject;

public class ExtensionList implements java.io.Serializable {
    private final Set extensions = new HashSet();

    public synchronized void addExtension(String ext) {
        extensions.add(ext);
    }

    public synchronized boolean isRegistered(FileObject fo) {
        return extensions.contains(fo.getExt());
    }
}
