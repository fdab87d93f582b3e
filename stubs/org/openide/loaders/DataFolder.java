// Stand-in for the host's org.openide.loaders.DataFolder (openide 3.x): a folder on disk whose
// children are the data objects of its files, in the order set by setOrder, then by name.
package org.openide.loaders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;

/**
 * Orders children by a path list kept only as an in-memory attribute, so setOrder does not outlast
 * the program.
 */
public class DataFolder extends DataObject {
    private static final String ORDER = "OpenIDE-Folder-Order";

    DataFolder(FileObject fo) throws DataObjectExistsException {
        super(fo, null);
    }

    public static DataFolder findFolder(FileObject fo) {
        try {
            return (DataFolder) DataObject.find(fo);
        } catch (DataObjectNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** The subfolder of that name, made if it is missing. */
    public static DataFolder create(DataFolder folder, String name) throws IOException {
        FileObject parent = folder.getPrimaryFile();
        File dir = new File(NbClassPath.toFile(parent), name);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        String path = parent.getPackageNameExt('/', '.');
        return findFolder(parent.getFileSystem().findResource(path.length() == 0 ? name : path + "/" + name));
    }

    public DataObject[] getChildren() {
        List result = new ArrayList();
        FileObject[] files = getPrimaryFile().getChildren();
        for (int i = 0; i < files.length; i++) {
            try {
                result.add(DataObject.find(files[i]));
            } catch (DataObjectNotFoundException e) {
            }
        }
        final List order = (List) getPrimaryFile().getAttribute(ORDER);
        if (order != null) {
            // Unlisted files share the last rank and the stable sort keeps their name order: order
            // [b.txt] turns a.txt, b.txt, c.txt into b.txt, a.txt, c.txt.
            Collections.sort(result, (a, b) -> rank(order, (DataObject) a) - rank(order, (DataObject) b));
        }
        return (DataObject[]) result.toArray(new DataObject[0]);
    }

    private static int rank(List order, DataObject o) {
        int i = order.indexOf(o.getPrimaryFile().getPackageNameExt('/', '.'));
        return (i < 0) ? order.size() : i;
    }

    public Enumeration children() {
        return Collections.enumeration(Arrays.asList(getChildren()));
    }

    public synchronized void setOrder(DataObject[] arr) throws IOException {
        List order = new ArrayList();
        for (int i = 0; i < arr.length; i++)
            order.add(arr[i].getPrimaryFile().getPackageNameExt('/', '.'));
        getPrimaryFile().setAttribute(ORDER, order);
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(DataFolder.class.getName());
    }

    protected Node createNodeDelegate() {
        return new DataNode(this, new Children() {
            public Node[] getNodes() {
                DataObject[] ch = getChildren();
                Node[] nodes = new Node[ch.length];
                for (int i = 0; i < ch.length; i++)
                    nodes[i] = ch[i].getNodeDelegate();
                return nodes;
            }

            public boolean add(Node[] nodes) {
                return false;
            }
        });
    }
}
