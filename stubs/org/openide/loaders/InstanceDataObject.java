// Stand-in for the host's org.openide.loaders.InstanceDataObject (openide 3.x): an instance of a
// class registered in a system folder, kept as a file NAME.instance holding the class name.
package org.openide.loaders;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.util.HelpCtx;

public class InstanceDataObject extends DataObject {
    InstanceDataObject(FileObject fo) throws DataObjectExistsException {
        super(fo, null);
    }

    private static File file(DataFolder folder, String name) {
        return new File(NbClassPath.toFile(folder.getPrimaryFile()), name + ".instance");
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    public static InstanceDataObject find(DataFolder folder, String name, String className) {
        File f = file(folder, name);
        try {
            if (f.isFile() && read(f).equals(className))
                return (InstanceDataObject) DataObject.find(
                        folder.getPrimaryFile().getFileSystem().findResource(path(folder, name)));
        } catch (IOException e) {
        }
        return null;
    }

    private static String path(DataFolder folder, String name) {
        String p = folder.getPrimaryFile().getPackageNameExt('/', '.');
        return (p.length() == 0 ? "" : p + "/") + name + ".instance";
    }

    public static InstanceDataObject create(DataFolder folder, String name, String className)
            throws IOException {
        Files.write(file(folder, name).toPath(), className.getBytes(StandardCharsets.UTF_8));
        return find(folder, name, className);
    }

    public static InstanceDataObject create(DataFolder folder, String name, Class instanceClass)
            throws IOException {
        return create(folder, name, instanceClass.getName());
    }

    public static boolean remove(DataFolder folder, String name, String className) {
        InstanceDataObject obj = find(folder, name, className);
        if (obj == null)
            return false;
        try {
            obj.setValid(false);
        } catch (java.beans.PropertyVetoException e) {
        }
        return file(folder, name).delete();
    }

    public static boolean remove(DataFolder folder, String name, Class instanceClass) {
        return remove(folder, name, instanceClass.getName());
    }

    /** The class of the instance. */
    public Class instanceClass() throws IOException, ClassNotFoundException {
        return Class.forName(read(NbClassPath.toFile(getPrimaryFile())));
    }

    public String getName() {
        return getPrimaryFile().getName();
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(InstanceDataObject.class.getName());
    }
}
