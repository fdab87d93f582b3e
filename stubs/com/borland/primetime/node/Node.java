/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: a node of a project's tree. Its properties, by namespace
 * and key, are kept in the project file.
 */
package com.borland.primetime.node;

import java.util.ArrayList;
import java.util.List;

public abstract class Node
{
    private final Project project;
    private final List<Node> children = new ArrayList<Node>();

    protected Node(Project project)
    {
        this.project = project == null ? (Project)this : project;
    }

    public Project getProject()
    {
        return project;
    }

    public abstract String getDisplayName();

    public Node[] getChildren()
    {
        return children.toArray(new Node[children.size()]);
    }

    void addChild(Node child)
    {
        children.add(child);
    }

    /** The prefix of this node's keys in the project file. */
    abstract String getPropertyPrefix();

    public String getProperty(String namespace, String key, String defaultValue)
    {
        return project.readProperty(getPropertyPrefix() + namespace + "." + key, defaultValue);
    }

    public void setProperty(String namespace, String key, String value)
    {
        project.writeProperty(getPropertyPrefix() + namespace + "." + key, value);
    }
}
