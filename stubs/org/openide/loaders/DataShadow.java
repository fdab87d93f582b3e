// Stand-in for the host's org.openide.loaders.DataShadow (openide 3.x): a link to a data object
// in a mounted filesystem, kept as a file NAME.shadow holding the original's resource name and
// its filesystem's system name.
package org.openide.loaders;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.openide.TopManager;
import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.util.HelpCtx;

public class DataShadow extends DataObject {
    private final DataObject original;

    DataShadow(FileObject fo, DataObject original) throws DataObjectExistsException {
        super(fo, null);
        this.original = original;
    }

    static DataShadow create(DataFolder folder, DataObject original) throws IOException {
        FileObject of = original.getPrimaryFile();
        String ext = of.getExt();
        String name = of.getName() + (ext.length() == 0 ? "" : "." + ext) + ".shadow";
        File file = new File(NbClassPath.toFile(folder.getPrimaryFile()), name);
        Files.write(file.toPath(), (of.getPackageNameExt('/', '.') + "\n"
                + of.getFileSystem().getSystemName() + "\n").getBytes(StandardCharsets.UTF_8));
        FileObject folderFo = folder.getPrimaryFile();
        String path = folderFo.getPackageNameExt('/', '.');
        return (DataShadow) DataObject.find(folderFo.getFileSystem()
                .findResource(path.length() == 0 ? name : path + "/" + name));
    }

    /** The original named by a shadow file, or null when its filesystem is not mounted. */
    static DataObject readOriginal(FileObject shadowFile) throws IOException {
        List lines = Files.readAllLines(NbClassPath.toFile(shadowFile).toPath(), StandardCharsets.UTF_8);
        FileSystem[] fss = TopManager.getDefault().getRepository().toArray();
        for (int i = 0; i < fss.length && lines.size() >= 2; i++) {
            if (fss[i].getSystemName().equals(lines.get(1))) {
                FileObject fo = fss[i].findResource((String) lines.get(0));
                return (fo == null) ? null : DataObject.find(fo);
            }
        }
        return null;
    }

    public DataObject getOriginal() {
        return original;
    }

    public String getName() {
        return original.getName();
    }

    public HelpCtx getHelpCtx() {
        return original.getHelpCtx();
    }
}
