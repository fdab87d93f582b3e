/*
 * Stand-in for the JBuilder host interface of the same name (OpenTools API,
 * versions 4 to 6, where it is an interface), which no registry serves: one
 * step of a build, run in the order of the build process's task list.
 */
package com.borland.primetime.build;

import com.borland.primetime.node.Project;

public interface BuildTask
{
    boolean build(BuildProcess buildProcess, Project project, boolean isAutomatic);
}
