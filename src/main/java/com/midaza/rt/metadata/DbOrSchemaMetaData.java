package com.midaza.rt.metadata;

import java.io.File;

/**
 * A schema (dictionary) the classes are registered in, and the base of
 * {@link DatabaseMetaData}: a logical name, the physical name of its files and
 * whether it is kept in one file.
 * <p>
 * Schemata and databases are entered into the global meta data by name;
 * meta data created without a name is entered when it is first named
 * ({@link #rename(String)}).
 */
public class DbOrSchemaMetaData
    extends MetaData
{
    private final GlobalMetaData global;

    private String physicalName;
    private boolean physicalNameIsDefault = true;
    private boolean oneFile;
    private boolean oneFileIsDefault = true;

    public DbOrSchemaMetaData(GlobalMetaData global, String name)
    {
        super(name);
        this.global = global;
    }

    /**
     * Where the files are: the physical name, relative to the default
     * database path of the global meta data unless it is absolute.
     */
    public File getAbsoluteLocation()
    {
        String physical = getPhysicalName();
        File base = global.getDefaultDatabasePath();
        File file;
        if(physical == null) {
            file = base == null ? new File(".") : base;
        }
        else {
            file = new File(physical);
            if(!file.isAbsolute() && base != null) file = new File(base, physical);
        }
        return file.getAbsoluteFile();
    }

    /**
     * The configuration file for the backend engine. The meta data names
     * none, so this is null.
     */
    public String getConfigFileName()
    {
        return null;
    }

    GlobalMetaData getGlobalMetaData()
    {
        return global;
    }

    public boolean getOneFile()
    {
        return oneFile;
    }

    public boolean getOneFileDefault()
    {
        return false;
    }

    public boolean getOneFileIsDefault()
    {
        return oneFileIsDefault;
    }

    /**
     * The name of the files; the logical name unless given.
     */
    public String getPhysicalName()
    {
        return physicalName == null ? getName() : physicalName;
    }

    public boolean getPhysicalNameIsDefault()
    {
        return physicalNameIsDefault;
    }

    /**
     * Changes the logical name, also in the global meta data.
     */
    public void rename(String newName)
    {
        String oldName = name;
        name = newName;
        global.renamed(this, oldName);
    }

    public void setOneFile(boolean oneFile)
    {
        this.oneFile = oneFile;
    }

    public void setOneFileIsDefault(boolean isDefault)
    {
        this.oneFileIsDefault = isDefault;
    }

    public void setPhysicalName(String physicalName)
    {
        this.physicalName = physicalName;
    }

    public void setPhysicalNameIsDefault(boolean isDefault)
    {
        this.physicalNameIsDefault = isDefault;
    }
}
