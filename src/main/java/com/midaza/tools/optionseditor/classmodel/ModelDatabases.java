/*
 * Tree node listing the configured databases, each wrapped in a ModelDatabase leaf. The array is
 * built from the configuration on first query and cached until clearCache. A listener on the
 * databases configuration turns change events of type 0 into a structure-changed event at this
 * node's path; dispose removes that listener.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ConfigurationChangeEvent;
import com.midaza.tools.ptj.configuration.ConfigurationChangeListener;
import com.midaza.tools.ptj.configuration.DatabaseConfiguration;
import com.midaza.tools.ptj.configuration.DatabasesConfiguration;

import java.util.Arrays;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

public class ModelDatabases extends ModelPiece implements ModelNode{

    private ModelDatabase[] databases;

    private DatabasesConfiguration dbConfiguration;

    private ConfigurationChangeListener confChangeListener;

    public ModelDatabases(TreePath pathInTree, DatabasesConfiguration dbConfiguration)
    {
        super(pathInTree);
        this.dbConfiguration = dbConfiguration;
        this.dbConfiguration.addConfigurationChangeListener(confChangeListener = new ConfigurationChangeListener(){
            public void confChanged(ConfigurationChangeEvent event)
            {
                if (TRACE_EVENTS)
                {
                    System.out.println("ModelDatabases: received conf changed: " + event.getType());
                }
                // Other event types are ignored; firing does not drop the cached array, which is
                // rebuilt only after clearCache.
                if (event.getType() == 0)
                    fireTreeStructureChanged (new TreeModelEvent (event.getSource(), ModelDatabases.this.pathInTree));
            }

        });
    }

    private ModelDatabase[] _getDatabases()
    {
        DatabaseConfiguration[] __child = dbConfiguration.getDatabaseConfiguration();
        ModelDatabase[] result = new ModelDatabase[__child.length];
        // Database leaves get no tree path or listener; they only carry their configuration.
        for (int i = 0; i < __child.length; i ++)
            result[i] = new ModelDatabase(__child [i]);
        return result;
    }

    public void clearCache()
    {
        databases = null;
    }

    /**
     * Stops listening to the configuration, for a node that the root replaces.
     */
    void dispose()
    {
        dbConfiguration.removeConfigurationChangeListener(confChangeListener);
    }

    public ModelNodeOrLeaf getChild(int index)
    {
        // An index outside the cached array throws ArrayIndexOutOfBoundsException.
        return getDatabases()[index];
    }

    public int getChildCount()
    {
        return getDatabases().length;
    }

    private ModelDatabase[] getDatabases()
    {
        if (databases == null)
            databases = _getDatabases();
        return databases;
    }

    public int getIndexOfChild(Object child)
    {
            // Matches by equals against the cached array; a child absent from it yields -1.
            return Arrays.asList(getDatabases()).indexOf(child);
    }

    public String getName()
    {
        return "";
    }

    public int getType()
    {
        return DATABASES;
    }
}
