/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API,
 * versions 4 to 6), which no registry serves: one build of a project. It holds
 * the ordered task list that the builders fill, tasks shared by key, and the
 * listeners it tells of the build's start, status, problems and messages.
 */
package com.borland.primetime.build;

import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildProcess
{
    private final Project project;
    private final List<Object> taskList = new ArrayList<Object>();
    private final Map<String, Object> tasks = new HashMap<String, Object>();
    private final List<BuildListener> listeners = new ArrayList<BuildListener>();
    private boolean cancelled;

    public BuildProcess(Project project)
    {
        this.project = project;
    }

    public List getBuildTaskList()
    {
        return taskList;
    }

    public Object getTask(String key)
    {
        return tasks.get(key);
    }

    public void putTask(String key, Object task)
    {
        tasks.put(key, task);
    }

    public void addBuildListener(BuildListener listener)
    {
        listeners.add(listener);
    }

    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void fireBuildStart()
    {
        for (BuildListener l : new ArrayList<BuildListener>(listeners))
            l.buildStart(this);
    }

    public void fireBuildStatus(String text, boolean important)
    {
        for (BuildListener l : new ArrayList<BuildListener>(listeners))
            l.buildStatus(this, text, important);
    }

    public void fireBuildProblem(Url url, boolean error, String text, int line, int column, String helpTopic)
    {
        for (BuildListener l : new ArrayList<BuildListener>(listeners))
            l.buildProblem(this, project, url, error, text, line, column, helpTopic);
    }

    public void fireBuildMessage(String text, String detail)
    {
        for (BuildListener l : new ArrayList<BuildListener>(listeners))
            l.buildMessage(this, text, detail);
    }
}
