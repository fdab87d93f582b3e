package com.midaza.rt.version;

/**
 * Thrown by {@link Version#getVersionInfo()} when the version cannot be vouched for.
 */
@SuppressWarnings("serial")
public class VersionException extends Exception
{
    public VersionException(String message)
    {
        super(message);
    }
}
