// Stand-in for the host's org.openide.loaders.MultiFileLoader (openide 3.x).
package org.openide.loaders;

import java.io.IOException;

import org.openide.filesystems.FileObject;

public abstract class MultiFileLoader extends DataLoader {
    protected MultiFileLoader(Class representationClass) {
        super(representationClass);
    }

    protected abstract FileObject findPrimaryFile(FileObject fo);

    protected abstract MultiDataObject createMultiObject(FileObject primaryFile)
            throws DataObjectExistsException, IOException;

    protected abstract MultiDataObject.Entry createPrimaryEntry(MultiDataObject obj, FileObject primaryFile);

    protected DataObject handleFindDataObject(FileObject fo) throws IOException {
        FileObject primary = findPrimaryFile(fo);
        // Makes a new object even when fo is not the primary file; the host adds fo as a secondary
        // entry instead.
        return (primary == null) ? null : createMultiObject(primary);
    }
}
