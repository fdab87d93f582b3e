/*
 * Stand-in for the JBuilder host interface of the same name (OpenTools API),
 * which no registry serves: hears what a build process reports.
 */
package com.borland.primetime.build;

import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

public interface BuildListener
{
    void buildStart(BuildProcess buildProcess);

    void buildStatus(BuildProcess buildProcess, String text, boolean important);

    void buildProblem(BuildProcess buildProcess, Project project, Url url, boolean error, String text,
                      int line, int column, String helpTopic);

    void buildMessage(BuildProcess buildProcess, String text, String detail);
}
