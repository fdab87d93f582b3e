/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: an open project. Its project file is a properties file
 * that holds the properties of the project and of its nodes; each change is
 * written at once.
 */
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Project extends Node
{
    private final Url projectFile;
    private final Properties properties = new Properties();

    public Project(Url projectFile) throws IOException
    {
        super(null);
        this.projectFile = projectFile;
        if (projectFile.getFileObject().exists()) {
            InputStream in = new FileInputStream(projectFile.getFileObject());
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
    }

    /** The directory that holds the project file. */
    public Url getProjectPath()
    {
        return new Url(projectFile.getFileObject().getAbsoluteFile().getParentFile());
    }

    public String getDisplayName()
    {
        return projectFile.getFileObject().getName();
    }

    String getPropertyPrefix()
    {
        return "";
    }

    String readProperty(String name, String defaultValue)
    {
        return properties.getProperty(name, defaultValue);
    }

    void writeProperty(String name, String value)
    {
        properties.setProperty(name, value);
        try {
            OutputStream out = new FileOutputStream(projectFile.getFileObject());
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
