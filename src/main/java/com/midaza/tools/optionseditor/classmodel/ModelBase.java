/*
 * Base for nodes built from the classes persistence configuration, keeping that configuration for
 * subclasses next to the tree path held by ModelPiece.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;

import javax.swing.tree.TreePath;

abstract class ModelBase extends ModelPiece{

    protected ClassesPersistenceConfiguration classHierarchy;

    ModelBase(TreePath pathInTree, ClassesPersistenceConfiguration classHierarchy)
    {
        super(pathInTree);
        this.classHierarchy = classHierarchy;
    }
}
