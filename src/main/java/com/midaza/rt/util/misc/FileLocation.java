package com.midaza.rt.util.misc;

import java.io.File;

/**
 * A place in a file, for messages that point the user at it.
 */
public interface FileLocation
{
    /**
     * Returns the line, counted from 1; 0 or less if unknown.
     */
    int getLineNumber();

    /**
     * Returns the column, counted from 1; 0 or less if unknown.
     */
    int getColumnNumber();

    /**
     * Returns the file the location is in.
     */
    File getFile();

    /**
     * Returns the file's absolute path.
     */
    String getFullFileName();

    /**
     * Returns the file's name without its directory.
     */
    String getShortFileName();
}
