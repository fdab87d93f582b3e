package com.midaza.rt.metadata;

/**
 * Base of every node of the meta data model: a name and a free extension
 * slot.
 * <p>
 * The extension belongs to whoever holds the meta data. The model itself never
 * reads it; tools keep their own objects there (configuration objects, the
 * persistent flag of a class, field info of the class file, ...).
 */
public abstract class MetaData
{
    /**
     * The name; subclasses that can be renamed change it.
     */
    protected String name;

    private Object extension;

    protected MetaData(String name)
    {
        this.name = name;
    }

    public Object getExtension()
    {
        return extension;
    }

    public String getName()
    {
        return name;
    }

    public void setExtension(Object extension)
    {
        this.extension = extension;
    }

    /**
     * The name, so that meta data reads well in messages.
     */
    public String toString()
    {
        return name;
    }
}
