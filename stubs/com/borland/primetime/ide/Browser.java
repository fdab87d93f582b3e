/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the IDE's main window with its project, status and
 * message views. The browser made last is the active one.
 */
package com.borland.primetime.ide;

import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.node.Project;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class Browser extends JFrame
{
    private static Browser activeBrowser;
    private static final List<ActionGroup> toolBarGroups = new ArrayList<ActionGroup>();

    private final ProjectView projectView = new ProjectView();
    private final StatusView statusView = new StatusView();
    private final MessageView messageView = new MessageView();

    public Browser()
    {
        super("Browser");
        activeBrowser = this;
    }

    public static Browser getActiveBrowser()
    {
        return activeBrowser;
    }

    public static void addToolBarGroup(ActionGroup group)
    {
        toolBarGroups.add(group);
    }

    public static ActionGroup[] getToolBarGroups()
    {
        return toolBarGroups.toArray(new ActionGroup[toolBarGroups.size()]);
    }

    public static String getIDELookAndFeelClassName()
    {
        return UIManager.getLookAndFeel().getClass().getName();
    }

    public ProjectView getProjectView()
    {
        return projectView;
    }

    public StatusView getStatusView()
    {
        return statusView;
    }

    public MessageView getMessageView()
    {
        return messageView;
    }

    public Project getActiveProject()
    {
        return projectView.getActiveProject();
    }
}
