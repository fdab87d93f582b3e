// Stand-in for the host's org.openide.util.WeakListener (openide 3.x): a listener that holds the
// real one weakly, so it doesn't keep it alive; once the real listener is gone it takes itself off
// its source.
package org.openide.util;

import java.lang.ref.WeakReference;

import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;

public abstract class WeakListener {
    private WeakListener() {
    }

    public static FileChangeListener fileChange(FileChangeListener l, final Object source) {
        final WeakReference ref = new WeakReference(l);
        return new FileChangeListener() {
            public void fileChanged(FileEvent fe) {
                FileChangeListener real = (FileChangeListener) ref.get();
                if (real != null)
                    real.fileChanged(fe);
                else if (source instanceof FileObject)
                    ((FileObject) source).removeFileChangeListener(this);
            }
        };
    }
}
