/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: a build listener that ignores everything.
 */
package com.borland.primetime.build;

import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

public class BuildAdapter implements BuildListener
{
    public void buildStart(BuildProcess buildProcess)
    {
    }

    public void buildStatus(BuildProcess buildProcess, String text, boolean important)
    {
    }

    public void buildProblem(BuildProcess buildProcess, Project project, Url url, boolean error, String text,
                             int line, int column, String helpTopic)
    {
    }

    public void buildMessage(BuildProcess buildProcess, String text, String detail)
    {
    }
}
