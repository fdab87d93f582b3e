package com.midaza.rt.util.misc;

/**
 * A text for the user, with the place in a file it is about.
 */
public class Message
{
    private final String message;
    private final FileLocation location;

    /**
     * @param location may be null if the message is about no place.
     */
    public Message(String message, FileLocation location)
    {
        this.message = message;
        this.location = location;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Returns the place the message is about, or null.
     */
    public FileLocation getFileLocation()
    {
        return location;
    }

    /**
     * Returns "location: message", or only the message without a location.
     */
    public String toString()
    {
        return (location == null) ? message : location + ": " + message;
    }
}
