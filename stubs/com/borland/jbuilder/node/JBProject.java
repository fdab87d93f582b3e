/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: a Java project, with its source, output and working
 * paths.
 */
package com.borland.jbuilder.node;

import com.borland.jbuilder.paths.ProjectPathSet;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.IOException;

public class JBProject extends Project
{
    private final ProjectPathSet paths = new ProjectPathSet(this);

    public JBProject(Url projectFile) throws IOException
    {
        super(projectFile);
    }

    public ProjectPathSet getPaths()
    {
        return paths;
    }
}
