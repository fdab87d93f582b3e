/*
 * Expands a message template with three arguments and passes the text and an optional file
 * location to the OutputMessage constructor; the subclasses shown here differ only in severity and
 * string prefix.
 */
package com.midaza.tools.ptjx;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.util.app.OutputMessage;

/**
 * A compilation output whose text is expanded from a message template.
 */
public abstract class AbstractCompilationOutput extends OutputMessage
{
    public AbstractCompilationOutput (MessageTemplate templte,
            Object arg1, Object arg2, Object arg3)
    {
        // Passes a null location, so the message carries no file position.
        this(templte, arg1, arg2, arg3, null);
    }
    
    
    public AbstractCompilationOutput (MessageTemplate templte,
            Object arg1, Object arg2, Object arg3, FileLocation loc)
    {          
        super(templte.getExpandedMessage(arg1, arg2, arg3), loc);
    }
}
