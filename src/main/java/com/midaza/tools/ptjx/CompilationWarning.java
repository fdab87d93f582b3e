package com.midaza.tools.ptjx;

import com.midaza.rt.util.misc.FileLocation;

/**
 * A warning should be about some change that the user ought to be
 * aware of.
 * <p>
 */
public class CompilationWarning extends AbstractCompilationOutput
{
    /**
     * Create a compilation warning.
     */
    public CompilationWarning(MessageTemplate templte, 
        Object arg1, Object arg2, Object arg3)
    {
        super(templte, arg1, arg2, arg3);
    }


    /**
     * Create a compilation warning.
     */
    public CompilationWarning(MessageTemplate templte, 
        Object arg1, Object arg2, Object arg3, FileLocation loc)
    {
        super(templte, arg1, arg2, arg3, loc);
    }


    /**
     * The message severity.
     */
    public int getSeverity()
    {
        // Middle severity: above messages (0) and below errors (2).
        return 1;
    }


    /**
     * Return the string representation of this class.
     */
    public String toString()
    {
        // Adds the "Warning: " prefix to the expanded text.
        return "Warning: " + getMessage();
    }
}
