// Stand-in for the host's org.openide.actions.BuildAction (openide 3.x): puts the selected nodes
// into one compiler job through their CompilerCookie.Build cookies and runs it.
package org.openide.actions;

import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;

/**
 * Builds the selected nodes in one compiler job at infinite depth; this stub also prints whether
 * the job succeeded to the standard output.
 */
public class BuildAction extends NodeAction {
    private boolean lastResult;

    public String getName() {
        return "Build";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(BuildAction.class.getName());
    }

    protected boolean enable(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].getCookie(CompilerCookie.Build.class) == null)
                return false;
        return nodes.length > 0;
    }

    protected void performAction(Node[] nodes) {
        CompilerJob job = new CompilerJob(Compiler.DEPTH_INFINITE);
        for (int i = 0; i < nodes.length; i++)
            ((CompilerCookie) nodes[i].getCookie(CompilerCookie.Build.class)).addToJob(job, Compiler.DEPTH_INFINITE);
        lastResult = job.start();
        System.out.println("[action] Build " + (lastResult ? "succeeded" : "failed"));
    }
}
