package com.midaza.tools.ptjx;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.UserOptionsRetriever;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.util.app.CompilationOutputReporter;

import java.util.Iterator;

/**
 * A class with methods for reading User Options in bulk and specific User
 * Options for a class name.
 * <p>
 * This class returns <tt>MetaData</tt> for all the classes that were 
 * found by the <tt>readAll</tt> method.
 * <p>
 * @see UserOptionsRetriever, ClassMetaData
 */
public abstract class AllUserOptionsRetriever extends UserOptionsRetriever
{
    private CompilationOutputReporter outputReporter ;
    
    
    public AllUserOptionsRetriever (CompilationOutputReporter rptr)
    {
        // The binding support is fetched once when the object is built and kept by the superclass.
        super(BindingSupport.getBindingSupport());
        // The reporter may be swapped later with setOutputReporter. readAll uses whichever one is
        // set when it runs.
        setOutputReporter(rptr);
    }
    
    
    /**
     * Get all the ClassMetaData (and thus MetaData) that was read 
     * in all the User Options during <tt>readAll</tt>.
     * <p>
     * @return an iterator over ClassMetaData
     */
    public final Iterator getAllClassMetaData ()
    {
        // Covers only the metadata already loaded, so the iterator is empty of user options until
        // readAll has run.
        return getGlobalMetaData().getAllClassMetaData();
    }
    
    
    public GlobalMetaData getGlobalMetaData ()
    {
        // Declared public so callers can reach the shared metadata. It adds no behaviour of its
        // own.
        return super.getGlobalMetaData();
    }
    
    
    /**
     * Get the output reporter that is reporting informational
     * and error messages.
     */
    protected final CompilationOutputReporter getOutputReporter()
    {
        return outputReporter;
    }

    
    /**
     * Read all the User Options for all the classes that we can find.  All
     * the user options can later be fetched through the
     * <tt>getAllClassMetaData</tt> message.
     */
    public abstract void readAll ();

    
    /**
     * Return the ClassMetaData read for the class with the given name.
     * <p>
     * @param className the name of the class
     * @returns the ClassMetaData held in the global meta data for the class
     */
    public final ClassMetaData readUserOptionsForClass (String className)
    {
        // Only a lookup in the metadata loaded by readAll; nothing is read from disk here.
        return getGlobalMetaData().getClassMetaData(className);
    }
    
    
    /**
     * Set the <tt>CompilationOutputReporter</tt> that is to be used when 
     * reading all the User Options with the <tt>readAll</tt> method.
     * <p>
     * @param rptr the object that reports information and/or
     *  errors.
     */
    public final void setOutputReporter(CompilationOutputReporter rptr)
    {
        outputReporter    = rptr;
    }
}
