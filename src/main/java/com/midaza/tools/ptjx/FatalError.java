package com.midaza.tools.ptjx;

import com.midaza.rt.util.misc.FileLocation;

/**
 * Indicates a fatal error in the tool.
 * <p>
 */
public class FatalError extends AbstractCompilationOutput
{
    /**
     * Create a fatal error.
     */
    public FatalError(
        MessageTemplate templte, Object arg1, Object arg2, Object arg3)
    {
        super(templte, arg1, arg2, arg3);
    }


    /**
     * Create a fatal error.
     */
    public FatalError(MessageTemplate templte, 
        Object arg1, Object arg2, Object arg3, FileLocation loc)
    {
        super(templte, arg1, arg2, arg3, loc);
    }


    /**
     * Fatal errors have the error severity.
     */
    public int getSeverity()
    {
        // Same severity as CompilationError, so only toString tells the two apart.
        return 2;
    }


    /**
     * Return the string representation of this class.
     */
    public String toString()
    {
        // Adds the "Fatal error: " prefix to the expanded text.
        return "Fatal error: " + getMessage();
    }
}
