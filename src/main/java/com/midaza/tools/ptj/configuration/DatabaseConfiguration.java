/*
 * Adds a location and a schema to the database configuration of its parent class. The location is
 * kept in this object, while the schema is read from and written to the DatabaseMetaData given at
 * construction. Each setter fires a ConfigurationChangeEvent after the change, and visit reports
 * both values after the parent's part.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.DatabaseMetaData;

public class DatabaseConfiguration extends PtDBConfiguration
{
    public static final String LOCATION_SAME  = "SAME";
    public static final String LOCATION_LOCAL = "LOCAL";
    
    /* default values */
    private final static String    DEFAULT_VALUE_KEY_DATABASES_LOCATION = LOCATION_SAME;
    private final static String    DEFAULT_VALUE_KEY_DATABASES_SCHEMA = null;

    private String                 location = DEFAULT_VALUE_KEY_DATABASES_LOCATION;

    DatabaseConfiguration(GlobalConfiguration globalConfiguration, DatabaseMetaData dbmd)
    {
        super(globalConfiguration, dbmd);
    }



    public String getLocation()
    {
        return location;
    }


    /**
     * Compared with ==, so this is true while location holds the same String object as
     * LOCATION_SAME, such as the constant itself.
     */
    public boolean getLocationDefault()
    {
        return location == DEFAULT_VALUE_KEY_DATABASES_LOCATION;
    }


    public String getSchema()
    {
        // The cast needs getDbData() to return a DatabaseMetaData, which is the type this class's
        // constructor passes to super.
        return ((DatabaseMetaData)getDbData()).getSchemaName();
    }


    public boolean getSchemaIsDefault()
    {
        return ((DatabaseMetaData)getDbData()).getSchemaNameIsDefault();
    }

    
    public void setLocation(String location)
    {
        this.location = location;
        // Listeners are told after the field changes, so they see the new location.
        fireConfChanged( new ConfigurationChangeEvent( this ));
    }


    public void setSchema(String schema)
    {
        ((DatabaseMetaData)getDbData()).setSchemaName(schema);
        fireConfChanged( new ConfigurationChangeEvent( this ));
    }

    
    /**
     * visit, called by ConfigurationVisitor
     * @param visitor
     */
    public void visit(ConfigurationVisitor visitor)
    {
        if (visitor.startDatabaseConfiguration(this))
        {
            super.visit(visitor);
            visitor.onDatabaseLocation(getLocation(), getLocationDefault());
            visitor.onDatabaseSchema(getSchema(), getSchemaIsDefault());
            visitor.finishedDatabase();
        }
    }



}
