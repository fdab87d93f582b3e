// Stand-in for the host's org.openide.actions.CompileAction (openide 3.x): puts the selected nodes
// into one compiler job through their CompilerCookie.Compile cookies and runs it.
package org.openide.actions;

import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;

public class CompileAction extends NodeAction {
    private boolean lastResult;

    public String getName() {
        return "Compile";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(CompileAction.class.getName());
    }

    protected boolean enable(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].getCookie(CompilerCookie.Compile.class) == null)
                return false;
        return nodes.length > 0;
    }

    protected void performAction(Node[] nodes) {
        CompilerJob job = new CompilerJob(Compiler.DEPTH_ONE);
        for (int i = 0; i < nodes.length; i++)
            ((CompilerCookie) nodes[i].getCookie(CompilerCookie.Compile.class)).addToJob(job, Compiler.DEPTH_ONE);
        lastResult = job.start();
        System.out.println("[action] Compile " + (lastResult ? "succeeded" : "failed"));
    }

    /** Whether the last run succeeded. */
    public boolean getLastResult() {
        return lastResult;
    }
}
