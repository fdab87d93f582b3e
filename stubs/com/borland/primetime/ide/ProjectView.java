/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the view of the open project. It keeps the active
 * project and the registered context-menu providers.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Project;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class ProjectView extends JComponent
{
    private static final List<ContextActionProvider> providers = new ArrayList<ContextActionProvider>();

    private Project activeProject;

    public static void registerContextActionProvider(ContextActionProvider provider)
    {
        providers.add(provider);
    }

    public static ContextActionProvider[] getContextActionProviders()
    {
        return providers.toArray(new ContextActionProvider[providers.size()]);
    }

    public Project getActiveProject()
    {
        return activeProject;
    }

    public void setActiveProject(Project project)
    {
        activeProject = project;
    }
}
