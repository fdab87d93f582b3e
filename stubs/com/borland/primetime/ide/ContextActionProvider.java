/*
 * Stand-in for the JBuilder host interface of the same name (OpenTools API),
 * which no registry serves: gives the context-menu action for the nodes
 * selected in the project view, or null.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;

import javax.swing.Action;

public interface ContextActionProvider
{
    Action getContextAction(Browser browser, Node[] nodes);
}
