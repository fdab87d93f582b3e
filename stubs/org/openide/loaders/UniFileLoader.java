// Stand-in for the host's org.openide.loaders.UniFileLoader (openide 3.x): a loader for single
// files, recognised by their extension.
package org.openide.loaders;

import org.openide.filesystems.FileObject;

public abstract class UniFileLoader extends MultiFileLoader {
    protected UniFileLoader(Class representationClass) {
        super(representationClass);
    }

    protected FileObject findPrimaryFile(FileObject fo) {
        ExtensionList list = getExtensions();
        return (fo.isData() && list != null && list.isRegistered(fo)) ? fo : null;
    }

    protected MultiDataObject.Entry createPrimaryEntry(MultiDataObject obj, FileObject primaryFile) {
        return new FileEntry(obj, primaryFile);
    }

    public void setExtensions(ExtensionList ext) {
        putProperty("extensions", ext);
    }

    public ExtensionList getExtensions() {
        return (ExtensionList) getProperty("extensions");
    }
}
