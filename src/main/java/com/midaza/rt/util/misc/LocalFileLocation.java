package com.midaza.rt.util.misc;

import java.io.File;

/**
 * A place in a file of the local file system.
 */
public class LocalFileLocation implements FileLocation
{
    private final File file;
    private final int line;
    private final int column;

    /**
     * @param line counted from 1; 0 or less if unknown.
     * @param column counted from 1; 0 or less if unknown.
     */
    public LocalFileLocation(File file, int line, int column)
    {
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public LocalFileLocation(String fileName, int line, int column)
    {
        this(new File(fileName), line, column);
    }

    public int getLineNumber()
    {
        return line;
    }

    public int getColumnNumber()
    {
        return column;
    }

    public File getFile()
    {
        return file;
    }

    public String getFullFileName()
    {
        return file.getAbsolutePath();
    }

    public String getShortFileName()
    {
        return file.getName();
    }

    /**
     * Returns "file:line:column", leaving out an unknown line or column.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(getFullFileName());
        if (line > 0)
            buf.append(':').append(line);
        if (column > 0)
            buf.append(':').append(column);
        return buf.toString();
    }
}
