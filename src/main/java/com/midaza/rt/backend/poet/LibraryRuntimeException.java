package com.midaza.rt.backend.poet;

/**
 * An error of the native kernel, thrown by the calls of the *Methods classes. Its message ends
 * with the native error number, e.g. "object (0:0-12) not found (error -2503)", and
 * {@link #getError()} returns that number.
 */
public class LibraryRuntimeException extends RuntimeException
{
    private final int error;

    public LibraryRuntimeException(int error, String text)
    {
        super(text + " (error " + error + ")");
        this.error = error;
    }

    /**
     * The native error number, negative.
     */
    public int getError()
    {
        return error;
    }
}
