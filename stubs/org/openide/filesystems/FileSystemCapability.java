// Stand-in for the host's org.openide.filesystems.FileSystemCapability (openide 3.x): every
// mounted filesystem is capable of everything.
package org.openide.filesystems;

import java.util.Collections;
import java.util.Enumeration;

public class FileSystemCapability {
    public static final FileSystemCapability ALL = new FileSystemCapability();
    public static final FileSystemCapability COMPILE = new FileSystemCapability();

    public boolean capableOf(FileSystemCapability c) {
        return this == ALL || this == c;
    }

    /** The mounted filesystems capable of this. */
    public Enumeration fileSystems() {
        java.util.List result = new java.util.ArrayList();
        FileSystem[] fss = org.openide.TopManager.getDefault().getRepository().toArray();
        for (int i = 0; i < fss.length; i++)
            if (fss[i].getCapability().capableOf(this))
                result.add(fss[i]);
        return Collections.enumeration(result);
    }
}
