// Stand-in for the host's org.openide.loaders.DataLoader (openide 3.x): recognises files and makes
// data objects of them. One shared instance per class.
package org.openide.loaders;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.util.SharedClassObject;
import org.openide.util.actions.SystemAction;

public abstract class DataLoader extends SharedClassObject {
    /** The file attribute that assigns a file to a loader, named by its class. */
    static final String ASSIGNED_LOADER = "NetBeansAttrAssignedLoader";

    private final Class representationClass;

    protected DataLoader(Class representationClass) {
        this.representationClass = representationClass;
    }

    public static DataLoader getLoader(Class loaderClass) {
        return (DataLoader) findObject(loaderClass, true);
    }

    /** Makes the pool offer the file to this loader first. */
    public void markFile(FileObject fo) throws IOException {
        fo.setAttribute(ASSIGNED_LOADER, getClass().getName());
    }

    protected void setDisplayName(String displayName) {
        putProperty("displayName", displayName);
    }

    public String getDisplayName() {
        return (String) getProperty("displayName");
    }

    public void setActions(SystemAction[] actions) {
        putProperty("actions", actions);
    }

    public SystemAction[] getActions() {
        return (SystemAction[]) getProperty("actions");
    }

    /** The data object this loader makes of the file, or null if the file is not its. */
    public final DataObject findDataObject(FileObject fo) throws IOException {
        return handleFindDataObject(fo);
    }

    protected abstract DataObject handleFindDataObject(FileObject fo) throws IOException;
}
