// Stand-in for the host's org.openide.loaders.FileEntry (openide 3.x).
package org.openide.loaders;

import org.openide.filesystems.FileObject;

public class FileEntry extends MultiDataObject.Entry {
    public FileEntry(MultiDataObject obj, FileObject fo) {
        super(obj, fo);
    }

    /** An entry whose file, used as a template, is filled in through a format. */
    public abstract static class Format extends FileEntry {
        public Format(MultiDataObject obj, FileObject fo) {
            super(obj, fo);
        }

        protected abstract java.text.Format createFormat(FileObject target, String name, String ext);
    }
}
