package com.midaza.tools.ptjx;

import com.midaza.tools.ptjx.common.JdoAdmin;
import com.midaza.tools.util.bytecode.ClassPath;

/**
 * The interface to all the methods required of the command shell for 
 * ptjx.
 * <p>
 */
public interface ClassesCommandShell
{ 
    /**
     * Return the admin object of this process.
     */
    public JdoAdmin getAdmin();


    /**
     * Return the classnames that were specified on the command line.
     */
    public String[] getClassNames ();

    
    /**
     * Return the classpath that was specified in the command line.
     * <p>
     * @return the class path specified
     */
    public ClassPath getClassPath ();
    

    /**
     * Return the class path.
     */
    public String getClassPathString();


    /**
     * Returns the filenames that PTJ should used for the configuration
     * information.
     */
    public String[] getConfFileNames();

    
    /**
     * Get the User Options retriever that is to be used by this tool job.  
     * <p>
     * @return the User Options retriever to be used
     */
    public AllUserOptionsRetriever getUserOptionsRetriever ();
    

    /**
     * Return whether to look for and use the jdoxml files.
     */
    public boolean isJdoXml();
}
