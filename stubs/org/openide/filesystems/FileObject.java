// Stand-in for the host's org.openide.filesystems.FileObject (openide 3.x): a file or folder of a
// FileSystem. Attributes are kept in memory; refresh() tells the listeners when the file changed
// on disk.
package org.openide.filesystems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Final and concrete here, unlike the host's abstract class; folder status, children and stamp are
 * asked of the owning FileSystem on each call.
 */
public final class FileObject {
    private final FileSystem fs;
    private final String path;
    private final Map attributes = new HashMap();
    private final List listeners = new ArrayList();
    private long stamp;

    FileObject(FileSystem fs, String path) {
        this.fs = fs;
        this.path = path;
        this.stamp = fs.stamp(path);
    }

    public String getNameExt() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getName() {
        String n = getNameExt();
        int dot = n.lastIndexOf('.');
        return (dot > 0) ? n.substring(0, dot) : n;
    }

    public String getExt() {
        String n = getNameExt();
        int dot = n.lastIndexOf('.');
        return (dot > 0) ? n.substring(dot + 1) : "";
    }

    public String getPackageName(char separatorChar) {
        int slash = path.lastIndexOf('/');
        String dir = (slash < 0) ? "" : path.substring(0, slash + 1);
        return (dir + getName()).replace('/', separatorChar);
    }

    public String getPackageNameExt(char separatorChar, char extSepChar) {
        String ext = getExt();
        return getPackageName(separatorChar) + (ext.length() == 0 ? "" : extSepChar + ext);
    }

    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Keeps the value only in memory and fires no attribute event, unlike the host.
     */
    public synchronized void setAttribute(String name, Object value) throws java.io.IOException {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public boolean isFolder() {
        return fs.folder(path);
    }

    public boolean isData() {
        return !isFolder();
    }

    public FileObject[] getChildren() {
        if (!isFolder())
            return new FileObject[0];
        String[] names = fs.children(path);
        java.util.Arrays.sort(names);
        List result = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            FileObject child = fs.findResource(path.length() == 0 ? names[i] : path + "/" + names[i]);
            if (child != null)
                result.add(child);
        }
        return (FileObject[]) result.toArray(new FileObject[0]);
    }

    /** The data files below this folder, and below its subfolders if rec. */
    public Enumeration getData(boolean rec) {
        List result = new ArrayList();
        collect(this, rec, result);
        return Collections.enumeration(result);
    }

    private static void collect(FileObject folder, boolean rec, List result) {
        FileObject[] ch = folder.getChildren();
        for (int i = 0; i < ch.length; i++) {
            if (ch[i].isData())
                result.add(ch[i]);
            else if (rec)
                collect(ch[i], rec, result);
        }
    }

    public FileSystem getFileSystem() throws FileStateInvalidException {
        return fs;
    }

    /**
     * Compares only this file's own stamp, ignores expected and fires only fileChanged.
     */
    public void refresh(boolean expected) {
        FileChangeListener[] ls;
        synchronized (this) {
            long now = fs.stamp(path);
            if (now == stamp)
                return;
            stamp = now;
            ls = (FileChangeListener[]) listeners.toArray(new FileChangeListener[0]);
        }
        for (int i = 0; i < ls.length; i++)
            ls[i].fileChanged(new FileEvent(this));
    }

    public synchronized void addFileChangeListener(FileChangeListener l) {
        listeners.add(l);
    }

    public synchronized void removeFileChangeListener(FileChangeListener l) {
        listeners.remove(l);
    }

    public String toString() {
        return fs.getSystemName() + "/" + path;
    }
}
