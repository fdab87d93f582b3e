package com.midaza.rt.util.misc;

import java.io.File;
import java.io.IOException;

/**
 * File name helpers.
 */
public class FileHelper
{
    private FileHelper()
    {
    }

    /**
     * Returns the path to show the user: the canonical path, or the
     * absolute path if that can't be found. null gives "".
     */
    public static String getNicePath(File file)
    {
        if (file == null)
            return "";
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException ex)
        {
            return file.getAbsolutePath();
        }
    }

    /**
     * Returns the named file; a relative name is taken in dir.
     */
    public static File getAbsoluteFileInDir(File dir, String name)
    {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(dir, name);
    }

    /**
     * Returns the named file; a relative name is taken in the directory
     * of the reference file.
     */
    public static File getRelativeOrAbsoluteFile(File reference, String name)
    {
        return getAbsoluteFileInDir(reference.getParentFile(), name);
    }

    /**
     * Joins the files' paths with the path separator, as parseFiles reads
     * them.
     *
     * @param absolute whether to write absolute paths.
     */
    public static String asString(File[] files, boolean absolute)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < files.length; i++)
        {
            if (i > 0)
                buf.append(File.pathSeparatorChar);
            buf.append(absolute ? files[i].getAbsolutePath()
                : files[i].getPath());
        }
        return buf.toString();
    }

    /**
     * Splits a path list at the path separator into files; empty entries
     * are dropped.
     */
    public static File[] parseFiles(String paths)
    {
        String[] names = StringHelper.stringToArray(paths, File.pathSeparatorChar);
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++)
            files[i] = new File(names[i]);
        return files;
    }

    /**
     * Returns the file with its name's suffix, the part after the last
     * '.', replaced; a name without one gets the suffix appended. The
     * suffix is given without the '.'. null gives null.
     */
    public static File replaceSuffix(File file, String suffix)
    {
        if (file == null)
            return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
            name = name.substring(0, dot);
        return new File(file.getParentFile(), name + '.' + suffix);
    }
}
