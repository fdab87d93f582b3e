/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the node of one file. The host makes a file's node from
 * the class registered for its extension, with the constructor
 * (Project, Node, Url).
 */
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class FileNode extends Node
{
    private static final Map<String, Class> nodeClasses = new HashMap<String, Class>();

    private final Url url;

    public FileNode(Project project, Node parent, Url url) throws DuplicateNodeException
    {
        super(project);
        for (Node n : parent.getChildren()) {
            if (n instanceof FileNode && ((FileNode)n).url.equals(url))
                throw new DuplicateNodeException(url.toString());
        }
        this.url = url;
        parent.addChild(this);
    }

    public static void registerFileNodeClass(String extension, String description, Class nodeClass, Icon icon)
    {
        nodeClasses.put(extension, nodeClass);
        FileType.register(extension, icon);
    }

    public static Class getFileNodeClass(String extension)
    {
        return nodeClasses.get(extension);
    }

    public Url getUrl()
    {
        return url;
    }

    public String getDisplayName()
    {
        return url.getFileObject().getName();
    }

    public Icon getDisplayIcon()
    {
        String name = getDisplayName();
        FileType type = FileType.getFileType(name.substring(name.lastIndexOf('.') + 1));
        return type == null ? null : type.getIcon();
    }

    /** A file's keys start with its path relative to the project's directory. */
    String getPropertyPrefix()
    {
        return getProject().getProjectPath().getFileObject().toPath()
            .relativize(url.getFileObject().getAbsoluteFile().toPath()) + ":";
    }
}
