// Stand-in for the host's org.openide.loaders.DataLoaderPool (openide 3.x): finds the data object
// of a file. Folders, shadows and instances are the host's; other files go to the file's
// assigned loader, then to the loaders in the order added, then become plain data objects.
package org.openide.loaders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.filesystems.FileObject;
import org.openide.util.HelpCtx;

public class DataLoaderPool {
    private final List loaders = new ArrayList();
    private final Map objects = new HashMap();

    public synchronized void add(DataLoader loader) {
        if (!loaders.contains(loader))
            loaders.add(loader);
    }

    public synchronized void remove(DataLoader loader) {
        loaders.remove(loader);
    }

    synchronized void register(DataObject obj) throws DataObjectExistsException {
        DataObject old = (DataObject) objects.get(obj.getPrimaryFile());
        if (old != null && old.isValid())
            throw new DataObjectExistsException(old);
        objects.put(obj.getPrimaryFile(), obj);
    }

    synchronized void unregister(DataObject obj) {
        if (objects.get(obj.getPrimaryFile()) == obj)
            objects.remove(obj.getPrimaryFile());
    }

    public synchronized DataObject findDataObject(FileObject fo) throws IOException {
        DataObject obj = (DataObject) objects.get(fo);
        if (obj != null && obj.isValid())
            return obj;
        if (fo.isFolder())
            return new DataFolder(fo);
        if (fo.getExt().equals("instance"))
            return new InstanceDataObject(fo);
        if (fo.getExt().equals("shadow")) {
            DataObject original = DataShadow.readOriginal(fo);
            if (original != null)
                return new DataShadow(fo, original);
        }
        List order = new ArrayList(loaders);
        Object assigned = fo.getAttribute(DataLoader.ASSIGNED_LOADER);
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).getClass().getName().equals(assigned))
                order.add(0, order.remove(i));
        }
        for (int i = 0; i < order.size(); i++) {
            obj = ((DataLoader) order.get(i)).findDataObject(fo);
            if (obj != null)
                return obj;
        }
        return new MultiDataObject(fo, DefaultLoader.INSTANCE);
    }

    /** Makes plain data objects of the files no other loader takes. */
    private static class DefaultLoader extends MultiFileLoader {
        static final DefaultLoader INSTANCE = new DefaultLoader();

        DefaultLoader() {
            super(MultiDataObject.class);
        }

        protected FileObject findPrimaryFile(FileObject fo) {
            return fo;
        }

        protected MultiDataObject createMultiObject(FileObject fo) throws IOException {
            return new MultiDataObject(fo, this);
        }

        protected MultiDataObject.Entry createPrimaryEntry(MultiDataObject obj, FileObject fo) {
            return new FileEntry(obj, fo);
        }
    }
}
