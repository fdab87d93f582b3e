// Stand-in for the host's org.openide.src.ClassElement (openide 3.x): a class whose source or
// class file is in a mounted filesystem.
package org.openide.src;

import org.openide.TopManager;
import org.openide.filesystems.FileSystem;

public class ClassElement {
    private final String name;

    private ClassElement(String name) {
        this.name = name;
    }

    /** The class of that name, or null if no mounted filesystem has it. */
    public static ClassElement forName(String name) {
        String res = name.replace('.', '/');
        FileSystem[] fss = TopManager.getDefault().getRepository().toArray();
        for (int i = 0; i < fss.length; i++)
            if (fss[i].findResource(res + ".java") != null || fss[i].findResource(res + ".class") != null)
                return new ClassElement(name);
        return null;
    }

    public String toString() {
        return name;
    }
}
