package com.midaza.tools.metadata;

import com.midaza.rt.metadata.MetaData;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.ContextVisitor;
import com.midaza.rt.util.context.ParseException;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.ptj.configuration.ConfigurationMessage;
import com.midaza.tools.util.app.CompilationOutputReporter;

import java.io.PrintStream;

/**
 * Base visitor that routes each section to resolve0, resolve2 or resolve4 by path depth.
 * Subclasses set currentSection and currentMetaData there, and entries are then passed to the
 * abstract entry(key, value).
 */
public abstract class Context2MetaDataVisitor implements ContextVisitor {
    private static final boolean DEBUG = false;
    private static final PrintStream ps = System.out;
    private static final int SECTION_IGNORED = -1;
    private static final int SECTION_GLOBAL = 0;
    private static final int SECTION_CLASSES = 1;
    private static final int SECTION_CLASSES_MEMBERS = 2;
    private static final int SECTION_DATABASES = 3;
    private static final int SECTION_INDEXES = 4;
    private static final int SECTION_INDEXES_MEMBERS = 5;
    private static final int SECTION_INDEXES_SERVICES = 6;
    private static final int SECTION_INTERFACES = 7;
    /**
     * section [packages/foo]
     */
    private static final int SECTION_PACKAGES = 9;
    private static final int SECTION_SCHEMATA = 10;

    /**
     * The section type that is currently being resolved.
     */
    protected int currentSection = SECTION_IGNORED;
    /**
     * Module that collects all messages to be reported to user.
     */
    private CompilationOutputReporter myOutputReporter;
    /**Returns an array of strings, where the entries are separated, if possible, * at commas. */
    private static final String[] stringToArray(String s) {
        return StringHelper.stringToArray(s, ',');
    }
    /**
     * Path to the section that is currently being fed.
     */
    private String[] currentPath;
    /**
     * File position of the current section.
     */
    private FileLocation currentFileLocation;
    public Context2MetaDataVisitor(CompilationOutputReporter outputReporter) {
        this.myOutputReporter = outputReporter;
    }
    /**
     * The metadata object the current section writes to.
     */
    protected MetaData currentMetaData;
    /**
     * Remembers path and location of the section and resolves it by its path length.
     * @see ContextVisitor#beginSection
     */
    public final void beginSection(String[] path, FileLocation fileLocation)
        throws ContextException {
        // Stored before resolving so that ignore() and any error raised while resolving report
        // this section's position.
        this.currentFileLocation = fileLocation;
        this.currentPath = path;
        /**
         * The following code can be kept unmodified, if
         * new sections are recognized in the resolve() methods.
         */
        switch (path.length) {
            case 0:
                resolve0(path);
                break;
            case 2:
                resolve2(path);
                break;
            case 4:
                resolve4(path);
                break;
            default:
                ignore(path);
        }
    }
    /**
     * @see ContextVisitor#endSection
     */
    public final void endSection(String[] path) throws ContextException {
    }
    /**
     * Adds the entry to the current section.
     */
    protected abstract void entry(String key, String value) throws ParseException;
    /**
     * @see ContextVisitor#entry
     */
    public void entry(String key, String value, FileLocation fileLocation)
        throws ContextException {
        // Overwritten for every entry so that getBoolean, getInt and reported messages point at
        // the entry rather than at the section header.
        this.currentFileLocation = fileLocation;
        entry(key, value);
    }
    /**
     * Returns the value of the current entry as a boolean value
     * @throws com.midaza.rt.util.context.ParseException if
     * this is not a boolean value ("true", "false").
     */
    protected final boolean getBoolean(String value) throws ParseException {
        // The comparison is case-insensitive, so "TRUE" and "False" are accepted. Any other text,
        // including an empty string or null, throws with the current location.
        if ("true".equalsIgnoreCase(value)) { 
            return true;
        } else if ("false".equalsIgnoreCase(value)) { 
            return false;
        } else {
            throw new ParseException(
                new StringBuffer("not a boolean value: ").append(value).toString(), 
                getCurrentLocation());
        }
    }
    /**
     * Returns the file location of the current entry or section.
     * Subclasses need this for when reporting errors.
     */
    protected FileLocation getCurrentLocation() {
        return currentFileLocation;
    }
    /**
     * Returns the value of the current entry as an integer value
     * @throws com.midaza.rt.util.context.ParseException if
     * the value is out of the range [min, max].
     */
    protected final int getInt(String value, int min, int max) throws ParseException {
        // Non-numeric text raises NumberFormatException from parseInt rather than ParseException.
        // The bounds are inclusive, so getInt("16", 16, 1024) returns 16.
        int ret = Integer.parseInt(value);
        if (ret < min || ret > max) {
            throw new ParseException(
                new StringBuffer("Integer '").append(value).append("' out of range [").append(min).append(", ").append(max).append("]").toString(), 
                getCurrentLocation());
        }
        return ret;
    }
    /**
     * Returns the OutputReporter that is currently used.
     */
    protected CompilationOutputReporter getOutputReporter() {
        return myOutputReporter;
    }
    /**
     * Ignores the current section and reports it.
     */
    protected final void ignore(String[] sectionPath) {
        // Ignored sections are reported at severity 1, the same level used for unrecognized and
        // deprecated keys.
        myOutputReporter.report(
            new ConfigurationMessage(
                new StringBuffer("ignoring section [").append(StringHelper.arrayToString(sectionPath, '/')).append("]").toString(),         
                currentFileLocation, 
                1));
        // Subclass entry() handlers discard entries while this is set, until the next beginSection
        // resolves another section.
        currentSection = SECTION_IGNORED;
    }
    /**
     * The section has the path /
     */
    protected abstract void resolve0(String[] path);
    /**
     * The section has the path [foo/bar]
     */
    protected abstract void resolve2(String[] path);
    /**
     * The section has the path [foo/bar/xx/yy]
     */
    protected abstract void resolve4(String[] path);
}
