package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

/**
 * Thrown when a value in a Context can't be understood, for example a
 * boolean that is neither "true" nor "false".
 */
public class ParseException extends ContextException
{
    private final FileLocation location;

    /**
     * @param location where the value was read; may be null.
     */
    public ParseException(String message, FileLocation location)
    {
        super(message);
        this.location = location;
    }

    /**
     * Returns where the value was read, or null when that is unknown.
     */
    public FileLocation getFileLocation()
    {
        return location;
    }
}
