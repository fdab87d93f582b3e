package com.midaza.rt.util.context;

/**
 * Thrown when a Context can't be read, written or queried.
 */
public class ContextException extends Exception
{
    public ContextException(String message)
    {
        super(message);
    }
}
