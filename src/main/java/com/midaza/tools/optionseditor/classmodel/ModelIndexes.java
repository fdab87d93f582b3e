/*
 * Tree node grouping the configured indexes, each wrapped in a ModelIndex leaf and shown under the
 * fixed name "<indexes>". Children are built on first query and cached until clearCache. Change
 * events of type 0 on the indexes configuration become a structure-changed event at this node's
 * path, and dispose removes that listener.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ConfigurationChangeEvent;
import com.midaza.tools.ptj.configuration.ConfigurationChangeListener;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.ptj.configuration.IndexesConfiguration;

import java.util.Arrays;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

public class ModelIndexes extends ModelPiece implements ModelNode{

    private IndexesConfiguration indexesConf;
    private ModelIndex[] indexes;
    private ConfigurationChangeListener confChangeListener;

    public ModelIndexes(TreePath pathInTree, IndexesConfiguration indexesConf)
    {
        super(pathInTree);
        this.indexesConf = indexesConf;
        this.indexesConf.addConfigurationChangeListener(confChangeListener = new ConfigurationChangeListener(){
            public void confChanged(ConfigurationChangeEvent event)
            {
                if (TRACE_EVENTS)
                {
                    System.out.println("ModelIndexes: received conf changed: " + event.getType());
                }
                // Other event types are ignored, and this handler leaves the cached array in
                // place.
                if (event.getType() == 0)
                    fireTreeStructureChanged(new TreeModelEvent (event.getSource(), ModelIndexes.this.pathInTree));
            }

        });
    }

    private ModelIndex[] _getIndexes()
    {
        IndexConfiguration[] __child = indexesConf.getIndexConfiguration();
        ModelIndex[] result = new ModelIndex[__child.length];
        for (int i = 0; i < __child.length; i ++)
        {
            // Each leaf shares this node's path, and the pass-up listener forwards its tree events
            // to this node's own listeners.
            result[i] = new ModelIndex(pathInTree, __child [i]);
            result[i].addTreeModelListener(passUpTreeModelListener);
        }
        return result;
    }

    public void clearCache()
    {
        indexes = null;
    }

    /**
     * Stops listening to the configuration, for a node that the root replaces.
     */
    void dispose()
    {
        indexesConf.removeConfigurationChangeListener(confChangeListener);
    }

    public ModelNodeOrLeaf getChild(int index)
    {
        // An index outside the cached array throws ArrayIndexOutOfBoundsException.
        return getIndexes()[index];
    }

    public int getChildCount()
    {
        return getIndexes().length;
    }

    public int getIndexOfChild(Object child)
    {
            // Matches by equals against the cached array; -1 when absent.
            return Arrays.asList(getIndexes()).indexOf(child);
    }

    private ModelIndex[] getIndexes()
    {
        if (indexes == null)
            indexes =_getIndexes();
        return indexes;
    }

    public String getName()
    {
        return "<indexes>";
    }

    public int getType()
    {
        return INDEXES;
    }
}
