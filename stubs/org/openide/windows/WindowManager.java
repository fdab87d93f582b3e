// Stand-in for the host's org.openide.windows.WindowManager (openide 3.x): the main window is a
// frame that is never shown; it owns the module's dialogs.
package org.openide.windows;

import java.awt.Frame;

public class WindowManager {
    private Frame mainWindow;

    public synchronized Frame getMainWindow() {
        if (mainWindow == null)
            mainWindow = new Frame("IDE");
        return mainWindow;
    }
}
