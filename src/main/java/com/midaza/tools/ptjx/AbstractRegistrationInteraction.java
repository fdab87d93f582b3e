/*
 * Supplies the reporting side of a late registration interaction: clock ticks, reports and the
 * error, warning and message counts all forward to one CompilationOutputReporter set at
 * construction. The event callbacks and yes/no decisions stay abstract for subclasses. The counts
 * are only what that reporter has recorded.
 */
package com.midaza.tools.ptjx;

import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.OutputMessage;

/**
 * Abstract class for the registration interaction that handles a lot of the
 * boilerplate work so that developers need only implement the
 * specialized methods.
 * <p>
 */
public abstract class AbstractRegistrationInteraction
    implements LateRegistrationInteraction
{
    /** All messages from the registration are written to this reporter.
     */
    private CompilationOutputReporter outputReporter;
    

    public AbstractRegistrationInteraction (CompilationOutputReporter rptr)
    {
        // Nothing checks for null here, so a null reporter fails with a NullPointerException only
        // at the first forwarded call.
        this.outputReporter    = rptr;
    }
    

    /**
     * This callback and the others like it have no default, so each subclass decides how to
     * present them.
     */
    public abstract void addSubSchema (String classname, String schemaName);


    public abstract void classesAdded (String classname);


    public void clockTick (String message)
    {
        getOutputReporter().clockTick(message);
    }
    

    public abstract void createDatabase (String classname);
    

    public abstract void diskLayoutChanged (String classname);


    public abstract void error (String message);

    
    public int getNumberOfCompilationErrors ()
    {
        // The reporter holds the tally, so messages sent to a shared reporter by other code are
        // counted too.
        return getOutputReporter().getNumberOfCompilationErrors();
    }
    
    
    public int getNumberOfCompilationMessages()
    {
        return getOutputReporter().getNumberOfCompilationMessages();
    }


    public int getNumberOfCompilationWarnings()
   {
        return getOutputReporter().getNumberOfCompilationWarnings();
    }
    

    /**
     * Use the reporter to write out messages.
     */
    public final CompilationOutputReporter getOutputReporter()
    {
        // Every forwarding method reads the reporter through this final accessor, so a subclass
        // cannot redirect them by overriding it.
        return outputReporter;
    }


    public abstract void indexChanged (String schemaName);


    public abstract void info (String message);


    public abstract void memoryLayoutChanged (String classname);


    public abstract void minStructureChanged (String classname);


    public abstract void registeringBegin (String classname, String schemaName);


    public abstract void registeringFinished (String classname);


    public void report (OutputMessage message)
    {
        // The three report overloads take unrelated types, so a call with a bare null literal does
        // not compile without a cast.
        getOutputReporter().report(message);
    }

    
    public void report (Exception ex)
    {
        getOutputReporter().report(ex);
    }
    
    
    public void report (String message)
    {
        getOutputReporter().report(message);
    }
    
    
    public abstract void resultChangedOldVersion (String schemaName);


    public abstract void resultError (String message);


    public abstract void resultNewMetaType (String schemaName);


    public abstract void resultSameVersion (String schemaName);


    public abstract void structureChanged (String classname);


    public abstract void updateDatabase (String classname);


    public abstract boolean wantCommitModification (String classname);


    public abstract boolean wantCreate ();

    
    /**
     * The failure text comes with the class name, so the subclass can show it before answering.
     */
    public abstract boolean wantCreateAfterUpdateFails (String classname, 
        String failMsg);


    public abstract boolean wantUpdate ();


    public abstract  boolean wantUpdateAfterCreateFails (String classname,
        String failMsg);
}
