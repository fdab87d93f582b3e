/*
 * Tree node for one class or interface, whose children are its persistent fields wrapped in
 * ModelField. At construction it tests whether the type is an interface, looks up the matching
 * configuration, and listens to it so its changes are passed up. Fields are read from the
 * hierarchy on first use and cached until clearCache.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ClassOrInterfaceConfiguration;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.util.bytecode.InvalidClassFileException;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.ClassOrInterface;
import com.midaza.tools.util.classmodel.Field;
import com.midaza.tools.util.classmodel.FieldFilter;
import com.midaza.tools.util.classmodel.PersistentFieldFilter;

import java.io.IOException;
import java.util.Arrays;

import javax.swing.tree.TreePath;

public class ModelClassOrInterface extends ModelBase implements ModelNode{

    private ClassOrInterface classOrInterface;

    private ClassOrInterfaceConfiguration configuration;

    private ModelField[] fields;

    private boolean inter_face = false;

    private boolean inter_faceIsValid = false;

    private static FieldFilter fieldFilter = new PersistentFieldFilter();

    ModelClassOrInterface(TreePath pathInTree, ClassesPersistenceConfiguration classHierarchy, ClassOrInterface classOrInterface)
    {
        super(pathInTree, classHierarchy);
        this.classOrInterface = classOrInterface;
        // The interface test must run before the lookup, since it picks which configuration
        // applies; if the test throws, the type is treated as a class.
        if (silentIsInterface())
            configuration = classHierarchy.getInterfaceConfiguration(classOrInterface.getFullName());
        else
            configuration = classHierarchy.getClassConfiguration(classOrInterface.getFullName());
        configuration.addConfigurationChangeListener(passUpConfigurationChangeListener);
    }

    private ModelField[] _getFields() throws IOException, InvalidClassFileException
    {
        AbstractField[] __fields = classHierarchy.getFields(classOrInterface, fieldFilter, null, false);
        ModelField[] result = new ModelField[__fields.length];
        for (int i = 0; i < __fields.length; i ++)
            result[i] = new ModelField(pathInTree, classHierarchy, (Field)__fields[i]);
        return result;
    }

    public void clearCache()
    {
        // The next query rebuilds the array with new ModelField objects.
        fields = null;
    }

    public ModelNodeOrLeaf getChild(int index) throws IOException, InvalidClassFileException
    {
        // An index outside 0 to the field count minus one throws ArrayIndexOutOfBoundsException.
        return getFields()[index];
    }

    public int getChildCount() throws IOException, InvalidClassFileException
    {
        return getFields().length;
    }

    public ClassOrInterface getClassOrInterface()
    {
        return classOrInterface;
    }

    public ModelField[] getFields() throws IOException, InvalidClassFileException
    {
        if (fields == null)
            fields = _getFields();
        return fields;
    }

    public int getIndexOfChild(Object child) throws IOException, InvalidClassFileException
    {
            return Arrays.asList(getFields()).indexOf(child);
    }

    public String getName()
    {
        return classOrInterface.getShortName();
    }

    public int getType()
    {
        // An interface whose configuration is persistence capable yields PERS_INTERFACE; a class
        // with no configuration yields NON_PERS_CLASS.
        if (silentIsInterface())
            return isPersistenceCapable() ? PERS_INTERFACE : NON_PERS_INTERFACE;
        else
            return isPersistenceCapable()  ? PERS_CLASS : NON_PERS_CLASS;
    }

    public boolean isInterface() throws IOException, InvalidClassFileException
    {
        // The answer is cached behind a validity flag; if the lookup throws, the flag stays false
        // and the next call asks again.
        if (! inter_faceIsValid)
        {
            inter_face = classHierarchy.isInterface(classOrInterface);
            inter_faceIsValid = true;
        }
        return inter_face;
    }

    public boolean isPersistenceCapable()
    {
        return (configuration == null) ? false : configuration.getPersistenceCapable();
    }

    private boolean silentIsInterface()
    {
        // Any exception is swallowed and taken as not an interface.
        try {
            return isInterface();
        }
        catch (Exception e) {}
        return false;
    }
}
