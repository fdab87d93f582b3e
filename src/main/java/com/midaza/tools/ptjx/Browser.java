package com.midaza.tools.ptjx;

import com.midaza.tools.util.app.CompilationOutputReporter;

/**
 * A browse command line option.
 * <p>
 */
class Browser extends ToolkitToolJob
{
    public Browser(ClassesCommandShell s, CompilationOutputReporter r)
    {
        // The shell and the reporter are handed to the base tool job unchanged.
        super(s,r);
    }


    /**
     * The name of the switch to choose this job.
     */
    protected String SWITCH()
    {
        // The command-line switch that selects this job.
        return "-browse";
    }


    /**
     * The usage string for this job.
     */
    protected String usageMessage()
    {
        // The explanation template takes no arguments, so all three are null.
        return MessageTemplate.PTJ_BROWSE_EXPLANATION
            .getExpandedMessage(null,null,null);
    }
}
