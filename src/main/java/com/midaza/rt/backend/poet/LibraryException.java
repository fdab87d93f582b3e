package com.midaza.rt.backend.poet;

/**
 * A checked error of the native kernel, thrown by the calls that declare it (the reconnect of a
 * database). Its message ends with the native error number, like that of
 * {@link LibraryRuntimeException}.
 */
public class LibraryException extends Exception
{
    private final int error;

    public LibraryException(int error, String text)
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
