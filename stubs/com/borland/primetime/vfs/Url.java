/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the host's name for a file. Here it only names local
 * files.
 */
package com.borland.primetime.vfs;

import java.io.File;

public class Url
{
    private final File file;

    public Url(File file)
    {
        this.file = file;
    }

    public File getFileObject()
    {
        return file;
    }

    public String getFile()
    {
        return file.getPath();
    }

    public Url getRelativeUrl(String relativePath)
    {
        return new Url(new File(file, relativePath));
    }

    public boolean equals(Object o)
    {
        return o instanceof Url && ((Url)o).file.equals(file);
    }

    public int hashCode()
    {
        return file.hashCode();
    }

    public String toString()
    {
        return file.getPath();
    }
}
