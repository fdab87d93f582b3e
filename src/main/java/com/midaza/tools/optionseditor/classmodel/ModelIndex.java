/*
 * Leaf node for one index configuration, named after it and typed INDEX. The constructor registers
 * the inherited pass-up listener on the configuration, so index changes travel up as this node's
 * events.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.IndexConfiguration;

import javax.swing.tree.TreePath;

public class ModelIndex extends ModelPiece implements ModelNodeOrLeaf{

    private IndexConfiguration conf;

    public ModelIndex(TreePath pathInTree, IndexConfiguration conf)
    {
        super(pathInTree);
        this.conf = conf;
        this.conf.addConfigurationChangeListener(passUpConfigurationChangeListener);
    }

    public void clearCache()
    {
    }

    public IndexConfiguration getIndexConfiguration()
    {
        return conf;
    }

    public String getName()
    {
        return conf.getName();
    }

    public int getType()
    {
        return INDEX;
    }
}
