// Stand-in for the host's org.openide.loaders.DataObjectExistsException (openide 3.x).
package org.openide.loaders;

public class DataObjectExistsException extends java.io.IOException {
    private final DataObject obj;

    public DataObjectExistsException(DataObject obj) {
        super(obj.toString());
        this.obj = obj;
    }
}
