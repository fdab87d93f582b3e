/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the node of an XML file.
 */
package com.borland.jbuilder.node;

import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.node.TextFileNode;
import com.borland.primetime.vfs.Url;

public class XMLFileNode extends TextFileNode
{
    public XMLFileNode(Project project, Node parent, Url url) throws DuplicateNodeException
    {
        super(project, parent, url);
    }
}
