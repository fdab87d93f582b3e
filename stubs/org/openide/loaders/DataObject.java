// Stand-in for the host's org.openide.loaders.DataObject (openide 3.x): what a loader made of a
// file. The pool keeps one valid object per file; setValid(false) lets the file be recognised
// anew.
package org.openide.loaders;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.openide.TopManager;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;

public abstract class DataObject implements Node.Cookie {
    private final FileObject primary;
    private final DataLoader loader;
    private boolean valid = true;
    private Node nodeDelegate;

    public DataObject(FileObject pf, DataLoader loader) throws DataObjectExistsException {
        this.primary = pf;
        this.loader = loader;
        TopManager.getDefault().getLoaderPool().register(this);
    }

    public static DataObject find(FileObject fo) throws DataObjectNotFoundException {
        try {
            DataObject obj = TopManager.getDefault().getLoaderPool().findDataObject(fo);
            if (obj != null)
                return obj;
        } catch (IOException e) {
        }
        throw new DataObjectNotFoundException(fo);
    }

    public final FileObject getPrimaryFile() {
        return primary;
    }

    public String getName() {
        return primary.getName();
    }

    public Node.Cookie getCookie(Class c) {
        return c.isInstance(this) ? this : null;
    }

    public Set files() {
        return Collections.singleton(primary);
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) throws PropertyVetoException {
        if (!valid && this.valid) {
            this.valid = false;
            // Only the pool entry is dropped here; the host's DataObject also fires a PROP_VALID
            // property change to its listeners.
            TopManager.getDefault().getLoaderPool().unregister(this);
        }
    }

    /** Creates a shadow of this object in the folder. */
    public DataShadow createShadow(DataFolder folder) throws IOException {
        return DataShadow.create(folder, this);
    }

    public abstract HelpCtx getHelpCtx();

    public final synchronized Node getNodeDelegate() {
        if (nodeDelegate == null)
            nodeDelegate = createNodeDelegate();
        return nodeDelegate;
    }

    protected Node createNodeDelegate() {
        return new DataNode(this, Children.LEAF);
    }

    public String toString() {
        return getClass().getName() + "[" + primary + "]";
    }
}
