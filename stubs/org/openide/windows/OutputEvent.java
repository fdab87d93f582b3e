// Stand-in for the host's org.openide.windows.OutputEvent (openide 3.x).
package org.openide.windows;

public class OutputEvent extends java.util.EventObject {
    public OutputEvent(InputOutput src) {
        super(src);
    }
}
