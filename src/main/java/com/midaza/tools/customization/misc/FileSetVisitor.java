package com.midaza.tools.customization.misc;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.customization.ConfigurationInconsistentException;

import java.io.File;

/**
 * Used by recursive file exploring code.
 */
public interface FileSetVisitor
{
    /**
     * Called with every visited file.
     * @param file the visited file.
     * @param fileLocation the location where the file was found.
     * @throws ConfigurationInconsistentException
     */
    public void onFile(File file, FileLocation fileLocation)
        throws ConfigurationInconsistentException;

    /**
     * Called on exception.
     * @param e the causing exception.
     */
    public void onException(Exception e);
}
