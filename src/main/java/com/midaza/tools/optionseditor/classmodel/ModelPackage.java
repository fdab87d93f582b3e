/*
 * Tree node for one package, whose children are its subpackages followed by the classes and
 * interfaces that pass a class-name filter. Both lists are fetched from the configuration on first
 * use and cached, and each child gets the pass-up listener so its events reach this node's
 * listeners. Positions in the combined list count subpackages first, and clearCache resets the
 * whole cached subtree below this node.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.PtMetaFilter;
import com.midaza.tools.util.classmodel.ClassNameFilter;
import com.midaza.tools.util.classmodel.ClassOrInterface;

import java.util.Arrays;

import javax.swing.tree.TreePath;

public class ModelPackage extends ModelBase implements ModelNode{

    private ModelPackage[] subPacks;

    private ModelClassOrInterface[] subClasses;

    private com.midaza.tools.util.classmodel.Package pack;

    private static ClassNameFilter metaFilter = new PtMetaFilter();

    ModelPackage(TreePath pathInTree, ClassesPersistenceConfiguration classHierarchy, com.midaza.tools.util.classmodel.Package pack)
    {
        super(pathInTree, classHierarchy);
        this.pack = pack;
    }

    private ModelClassOrInterface[] _getSubClasses()
    {
        ClassOrInterface[] __subClasses = classHierarchy.getClassesOrInterfacesInPackage(pack, metaFilter);
        // A null answer becomes an empty array, so counts and lookups work on arrays only.
        if (__subClasses == null)
            return new ModelClassOrInterface[0];
        ModelClassOrInterface[] mcois = new ModelClassOrInterface[__subClasses.length];
        for (int i = 0; i < __subClasses.length; i ++)
        {
            mcois[i] = new ModelClassOrInterface(pathInTree, classHierarchy, __subClasses[i]);
            mcois[i].addTreeModelListener(passUpTreeModelListener);
        }
        return mcois;
    }

    private ModelPackage[] _getSubPacks()
    {
        com.midaza.tools.util.classmodel.Package[] __subPacks = classHierarchy.getSubPackages(pack);
        if (__subPacks == null)
            return new ModelPackage[0];
        ModelPackage[] mp = new ModelPackage[__subPacks.length];
        for (int i = 0; i < __subPacks.length; i ++){
            mp[i] = new ModelPackage(pathInTree, classHierarchy, __subPacks[i]);
            mp[i].addTreeModelListener(passUpTreeModelListener);
        }
        return mp;
    }

    public void clearCache()
    {
        if (subPacks != null)
        {
            // Children are cleared before the arrays are dropped, so cached nodes deeper down are
            // reset too.
            for (int i = 0; i < subPacks.length; i ++)
                subPacks[i].clearCache();
            subPacks = null;
        }
        if (subClasses != null)
        {
            for (int i = 0; i < subClasses.length; i ++)
                subClasses[i].clearCache();
            subClasses = null;
        }

    }

    public ModelNodeOrLeaf getChild(int index){
        // Calling getSubPacks first loads the field, so both branches may read subPacks directly.
        // With 2 subpackages and 3 classes the count is 5, and index 3 returns subClasses[1].
        if (index < getSubPacks().length)
            return subPacks[index];
        else
            return getSubClasses()[index - subPacks.length];
    }

    public int getChildCount(){
        return getSubPacks().length + getSubClasses().length;
    }

    public int getIndexOfChild(Object child){
        int n = Arrays.asList(getSubPacks()).indexOf(child);
        if (n >= 0)
            return n;
        n = Arrays.asList(getSubClasses()).indexOf(child);
        // Class positions are shifted past the subpackages; for subClasses[1] with 2 subpackages
        // the result is 3.
        if (n >= 0)
            return n + subPacks.length;
        return -1;
    }

    public String getName(){
        return pack.getShortName();
    }

    public com.midaza.tools.util.classmodel.Package getPackage()
    {
        return pack;
    }

    private ModelClassOrInterface[] getSubClasses()
    {
        if (subClasses == null)
            subClasses = _getSubClasses();
        return subClasses;
    }

    private ModelPackage[] getSubPacks()
    {
        if (subPacks == null)
            subPacks = _getSubPacks();
        return subPacks;
    }

    public int getType()
    {
        return PACKAGE;
    }

    public boolean isDefaultPackage()
    {
        // A package whose short name is empty counts as the default package.
        return pack.getShortName().equals("");
    }
}
