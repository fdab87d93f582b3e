package com.midaza.rt.db;

import com.midaza.rt.metadata.ArrayMetaData;
import com.midaza.rt.metadata.BasicTypeMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Keeps the run-time view of the meta data: one class meta data per class,
 * built from the enhanced Java class (the fields it registered with
 * {@link JDOImplHelper}) and merged with the user options.
 * <p>
 * A class is set up in two steps. When it is first met as a type, its class
 * meta data is entered and the class options of the user are merged in, so
 * that e.g. its embedded setting is known. Its slots are loaded only when
 * {@link #getClassMetaData(String)} asks for it.
 */
public class MetaDataManager
{
    protected final JDOImplHelper jdoImplHelper = JDOImplHelper.getInstance();

    private final UserOptionsRetriever userOptionsRetriever;
    private final BindingSupport bindingSupport;
    private final GlobalMetaData globalMetaData;

    /**
     * Names of the classes whose class options were merged.
     */
    private final Set preparedClasses = new HashSet();

    /**
     * Names of the classes whose slots were loaded (or are being loaded).
     */
    private final Set loadedClasses = new HashSet();

    protected MetaDataManager(UserOptionsRetriever userOptionsRetriever,
                              boolean includeOdmgBuiltInTypes,
                              BindingSupport bindingSupport)
    {
        this.userOptionsRetriever = userOptionsRetriever;
        this.bindingSupport = bindingSupport;
        this.globalMetaData = new GlobalMetaData(bindingSupport, false, includeOdmgBuiltInTypes);
    }

    /**
     * Whether the slots of the base classes come first in the slots of a
     * class. The plain view has only the class's own slots.
     */
    protected boolean addInheritedSlots()
    {
        return false;
    }

    /**
     * Get class meta data (runtime view) for a class, loading its slots and
     * merging its user options the first time.
     * @throws RuntimeException if the class cannot be loaded
     */
    public synchronized ClassMetaData getClassMetaData(String className)
    {
        ClassMetaData cd = prepare(className);
        if(loadedClasses.add(className)) {
            // Entered before loading, so classes that refer to each other
            // end the recursion here.
            try {
                loadRuntimeClass(cd);
            }
            catch(ClassNotFoundException x) {
                loadedClasses.remove(className);
                throw bindingSupport.runtime("Cannot load class " + className + ".", x);
            }
            catch(IOException x) {
                loadedClasses.remove(className);
                throw bindingSupport.runtime("Cannot load class " + className + ".", x);
            }
        }
        return cd;
    }

    /**
     * Get the (run-time) type of the items of a collection or array field,
     * java.lang.Object if none is given.
     */
    public TypeMetaData getItemTypeForField(FieldMetaData fmd)
    {
        return load(fmd.getItemType());
    }

    /**
     * Get the (run-time) key type of a map field, java.lang.Object if none is
     * given.
     */
    public TypeMetaData getKeyTypeForField(FieldMetaData fmd)
    {
        return load(fmd.getKeyType());
    }

    /**
     * Get the class meta data of the entries of a map field.
     * @see GlobalMetaData#getOrCreateMapEntryClassMetaData
     */
    public synchronized ClassMetaData getMapEntryClassMetaData(FieldMetaData fmd)
    {
        return globalMetaData.getOrCreateMapEntryClassMetaData(
            getKeyTypeForField(fmd), getValueTypeForField(fmd),
            fmd.getNullKey() == FieldMetaData.NULL_VALUE_NONE,
            fmd.getNullElement() == FieldMetaData.NULL_VALUE_NONE);
    }

    /**
     * Get fresh class meta data of the given name that belongs to the
     * run-time view but is not entered into it, e.g. to describe a stored
     * version of a class.
     */
    public ClassMetaData getNewClassMetaData(String className)
    {
        return new ClassMetaData(globalMetaData, className);
    }

    /**
     * Get the slot numbers of all slots of a class, in slot order.
     */
    public int[] getSlotNums(ClassMetaData cmd)
    {
        int[] result = new int[cmd.getNumberOfFields()];
        for(int i = 0; i < result.length; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * Get the (run-time) value type of a map field, java.lang.Object if none
     * is given.
     */
    public TypeMetaData getValueTypeForField(FieldMetaData fmd)
    {
        return load(fmd.getValueType());
    }

    /**
     * The run-time type of the same name as the given type, with the slots of
     * a class loaded; java.lang.Object for null.
     */
    private TypeMetaData load(TypeMetaData type)
    {
        if(type == null) return getClassMetaData(GlobalMetaData.OBJECT_CLASS_NAME);
        if(type instanceof ArrayMetaData) {
            return load(((ArrayMetaData)type).getItemType()).getArrayOf();
        }
        if(type.asClassMetaData() != null) return getClassMetaData(type.getName());
        return type;
    }

    /**
     * Loads a class by name, through the context class loader if there is
     * one.
     */
    protected Class loadClass(String className)
        throws ClassNotFoundException
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if(loader == null) return Class.forName(className);
        return Class.forName(className, true, loader);
    }

    /**
     * Fills class meta data from its Java class: interface or class, base
     * class and slots. The slots are the fields the enhanced class registered;
     * with {@link #addInheritedSlots()} the slots of the base class come
     * first. The base class is the nearest persistence capable superclass,
     * java.lang.Object if there is none. The options of the user are merged
     * in and the remaining options set to their defaults.
     */
    protected void loadRuntimeClass(ClassMetaData cd)
        throws ClassNotFoundException, IOException
    {
        if(cd.isJavaLangObject()) return;
        Class cls = loadClass(cd.getName());
        cd.setInterface(cls.isInterface());

        Class pcSuperclass = cls.getSuperclass();
        while(pcSuperclass != null && !isRegistered(pcSuperclass)) {
            pcSuperclass = pcSuperclass.getSuperclass();
        }
        ClassMetaData base = getClassMetaData(pcSuperclass == null
            ? GlobalMetaData.OBJECT_CLASS_NAME : pcSuperclass.getName());
        cd.setBaseClass(base);

        if(!isRegistered(cls)) return;
        String[] names = jdoImplHelper.getFieldNames(cls);
        Class[] types = jdoImplHelper.getFieldTypes(cls);
        int inherited = addInheritedSlots() ? base.getNumberOfFields() : 0;
        FieldMetaData[] fields = new FieldMetaData[inherited + names.length];
        for(int i = 0; i < inherited; i++) {
            fields[i] = base.getFieldMetaData(i);
        }
        for(int i = 0; i < names.length; i++) {
            FieldMetaData fmd = new FieldMetaData(cd, names[i]);
            fmd.setTypeMetaData(getType(typeName(types[i])));
            fields[inherited + i] = fmd;
        }
        cd.setFieldMetaData(fields);

        // The field options of the user, then the defaults; these depend on
        // the class options of the field types.
        mergeUserOptions(cd);
        for(int i = 0; i < fields.length; i++) {
            prepare(fields[i].getTypeMetaData());
            prepare(fields[i].getItemType());
            prepare(fields[i].getKeyType());
            prepare(fields[i].getValueType());
        }
        cd.propagateValues();
    }

    /**
     * The run-time type of the given name; a class is only prepared, not
     * loaded.
     */
    private TypeMetaData getType(String typeName)
    {
        if(typeName.endsWith("[]")) {
            return getType(typeName.substring(0, typeName.length() - 2)).getArrayOf();
        }
        TypeMetaData result = BasicTypeMetaData.get(typeName);
        return result != null ? result : prepare(typeName);
    }

    /**
     * Whether the class is an enhanced class that registered its fields.
     */
    private boolean isRegistered(Class cls)
    {
        return PersistenceCapable.class.isAssignableFrom(cls)
            && jdoImplHelper.getRegisteredClasses().contains(cls);
    }

    /**
     * Copies the user options of the class, if there are any, into its
     * run-time meta data.
     */
    private void mergeUserOptions(ClassMetaData cd)
    {
        ClassMetaData userOptions = userOptionsRetriever.readUserOptionsForClass(cd.getName());
        if(userOptions != null) userOptions.copyUserOptionsInto(cd);
    }

    /**
     * Enters the class meta data of the given name and merges its class
     * options, once.
     */
    private synchronized ClassMetaData prepare(String className)
    {
        ClassMetaData cd = globalMetaData.getOrCreateClassMetaData(className);
        if(preparedClasses.add(className)) mergeUserOptions(cd);
        return cd;
    }

    /**
     * Prepares the class of a type, if it is one.
     */
    private void prepare(TypeMetaData type)
    {
        TypeMetaData inner = (type == null) ? null : type.getInnerType();
        if(inner != null && inner.asClassMetaData() != null) prepare(inner.getName());
    }

    /**
     * The name of a Java type as the meta data writes it, e.g.
     * "java.lang.String[][]".
     */
    private static String typeName(Class cls)
    {
        Class component = cls.getComponentType();
        if(component == null) return cls.getName();
        return typeName(component) + "[]";
    }
}
