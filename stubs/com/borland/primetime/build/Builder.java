/*
 * Stand-in for the JBuilder host interface of the same name (OpenTools API,
 * versions 4 to 6, where it is an interface), which no registry serves: it
 * adds tasks to a build process for each node that is built.
 */
package com.borland.primetime.build;

import com.borland.primetime.node.Node;

public interface Builder
{
    void updateBuildProcess(BuildProcess buildProcess, Node node);
}
