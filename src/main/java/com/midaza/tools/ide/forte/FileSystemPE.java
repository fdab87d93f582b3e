/*
 * Property editor that lets the user pick a filesystem from a drop-down list or leave the choice
 * at a default entry. The default entry stands for a null value. The tag list is rebuilt on every
 * getTags and setAsText call from the filesystems that pass canUseFilesystem. Tag zero is the
 * default label and tag i names filesystem i-1. The Local subclass replaces the filter with a
 * check for an existing local root directory.
 */
package com.midaza.tools.ide.forte;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;

import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileSystemCapability;
import org.openide.util.NbBundle;

public class FileSystemPE extends PropertyEditorSupport
{
    static Class ptjCompilerTypeClass;

    private FileSystem fs;
    private String[] tags = null;
    private FileSystem[] fss = null;
    private static String INVALID_MSG = "Filesystem is invalid!";
    /**
     * Read from the PtjCompilerType bundle once at class initialisation; shown for a null value
     * and matched by setAsText to clear it.
     */
    private static String DEFAULT_MSG = NbBundle.getBundle(ptjCompilerTypeClass != null ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType"))).getString("LABEL_enhancePath"); // NOI18N


    /**
     * Accepts a filesystem only if it is writable, is not the default filesystem, is valid and can
     * compile.
     */
    protected boolean canUseFilesystem(FileSystem fs)
    {

        return
            (
                // must not be read-only or default fs
                (!fs.isReadOnly()) &&
                (!fs.isDefault()) &&
                (fs.isValid()) &&
                (fs.getCapability().capableOf(FileSystemCapability.COMPILE))
            );
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Returns null rather than an empty array when no filesystem qualifies; updateTags turns that
     * null into an empty array.
     */
    private final FileSystem[] findUsableFilesystems()
    {

        LinkedList fsList = null;
        Enumeration fsEnum = FileSystemCapability.COMPILE.fileSystems();

        while (fsEnum.hasMoreElements())
        {
            FileSystem fileSystem = (FileSystem)fsEnum.nextElement();

            if (this.canUseFilesystem(fileSystem))
            {
                if (fsList == null)
                {
                    fsList = new LinkedList();
                }

                fsList.add(fileSystem);
            }
        }

        return
            (
                fsList == null
            ) ? null : ((FileSystem[])fsList.toArray(new FileSystem[fsList.size()]));
    }

    /**
     * A null value shows the default label, and a filesystem that has become invalid shows the
     * fixed invalid message instead of its name.
     */
    public String getAsText()
    {
        if (this.fs == null)
        {
            return FileSystemPE.DEFAULT_MSG;
        }

        if (!fs.isValid())
        {
            return FileSystemPE.INVALID_MSG;
        }
        else
        {
            return this.fs.getDisplayName();
        }
    }

    public synchronized String[] getTags()
    {
        this.updateTags();

        return this.tags;
    }

    public Object getValue()
    {
        return this.fs;
    }

    /**
     * With filesystems [A, B] the tags are [default, "A", "B"], so text "B" matches at i = 2 and
     * selects fss[1]. When two filesystems share a display name the first wins, and unmatched text
     * throws.
     */
    public synchronized void setAsText(String text)
        throws IllegalArgumentException
    {
        this.updateTags();

        if (text.equals(FileSystemPE.DEFAULT_MSG))
        {
            this.setValue(null);

            return;
        }

        for (int i = 0; i < this.tags.length; i++)
        {
            if (text.equals(this.tags[i]))
            {
                this.setValue(this.fss[i - 1]);

                return;
            }
        }

        throw new IllegalArgumentException("No such fs:" + text);
    }

    /**
     * Any non-null value must be a FileSystem or the cast throws; listeners are notified on every
     * call.
     */
    public void setValue(Object value)
    {
        this.fs = (FileSystem)value;
        this.firePropertyChange();
    }

    public boolean supportsCustomEditor()
    {
        return false;
    }

    private synchronized void updateTags()
    {
        this.fss = this.findUsableFilesystems();

        if (this.fss == null)
        {
            this.fss = new FileSystem[0];
        }

        this.tags = new String[this.fss.length + 1];

        for (int i = 0; i < fss.length; i++)
        {
            this.tags[i + 1] = this.fss[i].getDisplayName();
        }

        this.tags[0] = FileSystemPE.DEFAULT_MSG;
    }


    /**
     * Variant that only accepts filesystems backed by an existing local directory.
     */
    public static class Local
        extends com.midaza.tools.ide.forte.FileSystemPE
    {
        /**
         * Replaces the base checks rather than adding to them, so read-only or default filesystems
         * pass if their root maps to an existing directory; candidates still come only from
         * compile-capable filesystems.
         */
        protected boolean canUseFilesystem(FileSystem fs)
        {
            File file = NbClassPath.toFile(fs.getRoot());

            if ((file == null) || (!file.exists()) || (!file.isDirectory()))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

}
