/*
 * Leaf node for one database configuration, named after it, whose type code is always DATABASE.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.DatabaseConfiguration;

public class ModelDatabase implements ModelNodeOrLeaf{

    private DatabaseConfiguration databaseConfiguration;

    public ModelDatabase(DatabaseConfiguration databaseConfiguration)
    {
        this.databaseConfiguration = databaseConfiguration;
    }

    public DatabaseConfiguration getConfiguration()
    {
        return databaseConfiguration;
    }

    public String getName()
    {
        return databaseConfiguration.getName();
    }

    public int getType()
    {
        return DATABASE;
    }
}
