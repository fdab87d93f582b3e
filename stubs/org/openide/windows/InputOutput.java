// Stand-in for the host's org.openide.windows.InputOutput (openide 3.x): a tab of the Output
// window.
package org.openide.windows;

public interface InputOutput {
    OutputWriter getOut();

    OutputWriter getErr();

    void select();

    void setFocusTaken(boolean value);

    void closeInputOutput();
}
