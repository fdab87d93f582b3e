package com.midaza.rt.metadata;

import java.util.Iterator;

/**
 * A database: the files of a schema's classes' objects. Besides the settings
 * of {@link DbOrSchemaMetaData} it names its schema.
 */
public class DatabaseMetaData
    extends DbOrSchemaMetaData
{
    private String schemaName;
    private boolean schemaNameIsDefault = true;

    public DatabaseMetaData(GlobalMetaData global, String name)
    {
        super(global, name);
    }

    /**
     * The name of the database's schema; unless given, the first schema of
     * the global meta data, or null if there is none.
     */
    public String getSchemaName()
    {
        if(schemaName != null) return schemaName;
        Iterator i = getGlobalMetaData().getAllSchemaMetaData().iterator();
        return i.hasNext() ? ((DbOrSchemaMetaData)i.next()).getName() : null;
    }

    public boolean getSchemaNameIsDefault()
    {
        return schemaNameIsDefault;
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public void setSchemaNameIsDefault(boolean isDefault)
    {
        this.schemaNameIsDefault = isDefault;
    }
}
