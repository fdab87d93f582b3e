/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: a project's paths, at the host's defaults: sources in
 * "src", compiled classes in "classes", and the project's directory as the
 * working directory.
 */
package com.borland.jbuilder.paths;

import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

public class ProjectPathSet
{
    private final Project project;

    public ProjectPathSet(Project project)
    {
        this.project = project;
    }

    public Url[] getSourcePath()
    {
        return new Url[] { project.getProjectPath().getRelativeUrl("src") };
    }

    public Url getOutPath()
    {
        return project.getProjectPath().getRelativeUrl("classes");
    }

    public Url getWorkingDirectory()
    {
        return project.getProjectPath();
    }
}
