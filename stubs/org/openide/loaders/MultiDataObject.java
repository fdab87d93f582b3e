// Stand-in for the host's org.openide.loaders.MultiDataObject (openide 3.x): a data object with a
// primary entry made by its loader, and a set of cookies.
package org.openide.loaders;

import org.openide.filesystems.FileObject;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;

public class MultiDataObject extends DataObject {
    private final Entry primaryEntry;
    private final CookieSet cookieSet = new CookieSet();

    public MultiDataObject(FileObject fo, MultiFileLoader loader) throws DataObjectExistsException {
        super(fo, loader);
        primaryEntry = loader.createPrimaryEntry(this, fo);
    }

    public final Entry getPrimaryEntry() {
        return primaryEntry;
    }

    protected final CookieSet getCookieSet() {
        return cookieSet;
    }

    public Node.Cookie getCookie(Class c) {
        Node.Cookie cookie = cookieSet.getCookie(c);
        return (cookie != null) ? cookie : super.getCookie(c);
    }

    public org.openide.util.HelpCtx getHelpCtx() {
        return new org.openide.util.HelpCtx(getClass().getName());
    }

    /** One file of a data object. */
    public abstract static class Entry {
        private final MultiDataObject obj;
        private final FileObject file;

        protected Entry(MultiDataObject obj, FileObject file) {
            this.obj = obj;
            this.file = file;
        }

        public final FileObject getFile() {
            return file;
        }

        public final MultiDataObject getDataObject() {
            return obj;
        }
    }
}
