// Stand-in for the host's org.openide.filesystems.FileSystem (openide 3.x): a tree of real files
// addressed by '/'-separated resource names; each name gets one FileObject.
package org.openide.filesystems;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class FileSystem {
    private final Map cache = new HashMap();

    /** Whether the resource exists, is a folder, its children's names, and a change stamp. */
    abstract boolean exists(String path);
    abstract boolean folder(String path);
    abstract String[] children(String path);
    abstract long stamp(String path);

    public abstract String getSystemName();

    public String getDisplayName() {
        return getSystemName();
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isDefault() {
        return false;
    }

    /** Valid while mounted in the repository. */
    public boolean isValid() {
        return org.openide.TopManager.getDefault().getRepository().contains(this);
    }

    public FileSystemCapability getCapability() {
        return FileSystemCapability.ALL;
    }

    /** Names are shown as they are: this file system adds no marks to them. */
    public Status getStatus() {
        return new Status() {
            public String annotateName(String name, java.util.Set files) {
                return name;
            }
        };
    }

    public interface Status {
        String annotateName(String name, java.util.Set files);
    }

    public FileObject getRoot() {
        return findResource("");
    }

    public synchronized FileObject findResource(String name) {
        String path = name.replace(File.separatorChar, '/');
        while (path.startsWith("/"))
            path = path.substring(1);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (!exists(path))
            return null;
        FileObject fo = (FileObject) cache.get(path);
        if (fo == null) {
            fo = new FileObject(this, path);
            cache.put(path, fo);
        }
        return fo;
    }

    public String toString() {
        return getDisplayName();
    }
}
