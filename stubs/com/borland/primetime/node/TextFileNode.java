/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the node of a file that opens in the text editor.
 */
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

import javax.swing.text.DefaultEditorKit;

public class TextFileNode extends FileNode
{
    public TextFileNode(Project project, Node parent, Url url) throws DuplicateNodeException
    {
        super(project, parent, url);
    }

    public Class getEditorKitClass()
    {
        return DefaultEditorKit.class;
    }

    /** No structure view for plain text. */
    public Class getTextStructureClass()
    {
        return null;
    }
}
