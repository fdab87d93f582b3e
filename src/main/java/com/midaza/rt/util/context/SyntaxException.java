package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

/**
 * Thrown when a line of a context file breaks the file format, so that
 * reading can't go on.
 */
public class SyntaxException extends ContextException
{
    private final FileLocation location;

    /**
     * @param location the offending line; may be null.
     */
    public SyntaxException(String message, FileLocation location)
    {
        super(message);
        this.location = location;
    }

    /**
     * Returns the offending line, or null when that is unknown.
     */
    public FileLocation getFileLocation()
    {
        return location;
    }
}
