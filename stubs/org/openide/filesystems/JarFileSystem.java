// Stand-in for the host's org.openide.filesystems.JarFileSystem (openide 3.x): the entries of a
// jar file, read-only.
package org.openide.filesystems;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Answers every query from the entry names read once in setJarFile; stamp is always zero, so
 * refresh never reports a change.
 */
public class JarFileSystem extends AbstractFileSystem {
    private File jar;
    private final Set files = new HashSet();
    private final Set folders = new HashSet();

    public JarFileSystem() {
    }

    public File getJarFile() {
        return jar;
    }

    public void setJarFile(File f) throws IOException, PropertyVetoException {
        JarFile jf = new JarFile(f);
        try {
            folders.add("");
            for (Enumeration e = jf.entries(); e.hasMoreElements();) {
                String name = ((JarEntry) e.nextElement()).getName();
                if (name.endsWith("/"))
                    name = name.substring(0, name.length() - 1);
                else
                    files.add(name);
                for (int i = name.indexOf('/'); i >= 0; i = name.indexOf('/', i + 1))
                    folders.add(name.substring(0, i));
                if (!files.contains(name))
                    folders.add(name);
            }
        } finally {
            jf.close();
        }
        jar = f.getCanonicalFile();
    }

    public String getSystemName() {
        return (jar == null) ? "" : jar.getPath();
    }

    public boolean isReadOnly() {
        return true;
    }

    boolean exists(String path) {
        return files.contains(path) || folders.contains(path);
    }

    boolean folder(String path) {
        return folders.contains(path);
    }

    String[] children(String path) {
        String prefix = path.length() == 0 ? "" : path + "/";
        List result = new ArrayList();
        Set all = new HashSet(files);
        all.addAll(folders);
        for (Object o : all) {
            String name = (String) o;
            if (name.length() > prefix.length() && name.startsWith(prefix)
                    && name.indexOf('/', prefix.length()) < 0)
                result.add(name.substring(prefix.length()));
        }
        return (String[]) result.toArray(new String[0]);
    }

    long stamp(String path) {
        return 0;
    }
}
