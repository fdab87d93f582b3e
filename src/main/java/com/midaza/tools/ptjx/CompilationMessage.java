package com.midaza.tools.ptjx;

import com.midaza.rt.util.misc.FileLocation;

/**
 * Simple messages from PTJ.
 * <p>
 */
public class CompilationMessage extends AbstractCompilationOutput
{
    /**
     * Create a compilation message.
     */
    public CompilationMessage(MessageTemplate templte, 
        Object arg1, Object arg2, Object arg3)
    {
        super(templte, arg1, arg2, arg3);
    }


    /**
     * Create a compilation message.
     */
    public CompilationMessage(MessageTemplate templte, 
        Object arg1, Object arg2, Object arg3, FileLocation loc)
    {
        super(templte, arg1, arg2, arg3, loc);
    }


    /**
     * Messages have the lowest severity.
     */
    public int getSeverity()
    {
        // Lowest severity: 0, against 1 for warnings and 2 for errors.
        return 0;
    }


    /**
     * Return the string representation of this class.
     */
    public String toString()
    {
        // Adds the "Message: " prefix to the expanded text.
        return "Message: " + getMessage();
    }
}
