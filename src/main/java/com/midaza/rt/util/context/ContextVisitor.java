package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

/**
 * Receives the content of a Context from Context.visit: for each section
 * in file order beginSection, then each entry in order, then endSection.
 */
public interface ContextVisitor
{
    /**
     * Starts a section. The path is relative to the visited context; the
     * global section has a path of length 0.
     *
     * @param location the section header, or null when the section was not
     *        read from a file.
     */
    void beginSection(String[] path, FileLocation location)
        throws ContextException;

    /**
     * Ends the section begun with the same path.
     */
    void endSection(String[] path) throws ContextException;

    /**
     * One key=value entry of the current section.
     *
     * @param location the entry's line, or null when it was not read from a
     *        file.
     */
    void entry(String key, String value, FileLocation location)
        throws ContextException;
}
