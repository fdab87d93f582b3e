/*
 * Leaf node for one field of a class, shown by a label built once from the field's name and type
 * name.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.util.classmodel.Field;

import javax.swing.tree.TreePath;

public class ModelField extends ModelBase implements ModelNodeOrLeaf{

    private Field field;
    private String displayName;

    ModelField(TreePath pathInTree, ClassesPersistenceConfiguration classHierarchy, Field field)
    {
        super(pathInTree, classHierarchy);
        this.field = field;
        // For a field named count of type int the label reads "count : int"; it is never rebuilt
        // afterwards.
        displayName = field.getName() + " : " + field.getTypeName();
    }

    public void clearCache()
    {
    }

    public Field getField()
    {
        return field;
    }

    public String getName()
    {
        return displayName;
    }

    public int getType()
    {
        return FIELD;
    }
}
