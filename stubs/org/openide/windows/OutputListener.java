// Stand-in for the host's org.openide.windows.OutputListener (openide 3.x).
package org.openide.windows;

public interface OutputListener extends java.util.EventListener {
    void outputLineSelected(OutputEvent ev);

    void outputLineAction(OutputEvent ev);

    void outputLineCleared(OutputEvent ev);
}
