// Stand-in for the host's org.openide.execution.ProcessExecutor (openide 3.x): runs programs in an
// external process, started in its working directory.
package org.openide.execution;

import java.io.File;

import org.openide.util.HelpCtx;

public class ProcessExecutor extends Executor {
    private File workingDirectory;

    protected String displayName() {
        return "External Execution";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(ProcessExecutor.class.getName());
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(File dir) {
        File old = workingDirectory;
        workingDirectory = dir;
        firePropertyChange("workingDirectory", old, dir);
    }
}
