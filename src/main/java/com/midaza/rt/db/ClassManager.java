package com.midaza.rt.db;

import com.midaza.rt.metadata.BasicTypeMetaData;
import com.midaza.rt.metadata.BuiltInClassMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.rt.util.container.MapOfIntToObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * This is the abstract interface of the main link from the run-time enhanced
 * classes to the back-end.
 */
public abstract class ClassManager
    extends MetaDataManager
{
    public static final boolean DEBUG_METADATA = false;

    protected MapOfIntToObject id2RTClass = new MapOfIntToObject();

    private GenericClassManagerIfc generic = null;
    private LocalPersManagerFactory pmf;

    /**
     * Prototype instances by class name, used to create new instances.
     */
    private Map pcFactories = new HashMap();

    static Class collectionClass;

    protected ClassManager(LocalPersManagerFactory pmf)
    {
        super(pmf.getLazyUserOptionsRetriever(),
              pmf.includeOdmgBuiltInTypes(),
              pmf.bindingSupport());
        this.pmf = pmf;
    }

    protected boolean addInheritedSlots()
    {
        return true;
    }

    /**
     * This gives the form that getTypeMetaData parses. For example, String[][] yields
     * "java.lang.String[][]".
     */
    public static String asString(Class cls)
    {
        Class ct = cls.getComponentType();
        if(ct == null) return cls.getName();
        return asString(ct) + "[]";
    }

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException invalidClass) {
            // The checked exception becomes an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(invalidClass.getMessage());
        }
    }

    /**
     * Clears the cache of class meta data by class id.
     */
    protected void clearIdCaches()
    {
        id2RTClass.clear();
    }

    /**
     * return the list of class names whose instances are currently in the
     * database.
     **/
    public abstract String[] databaseClasses();

    public void deinit()
    {
        // This does nothing unless a generic manager is set.
        if(generic != null) generic.deinit();
    }

    public final String factoryName()
    {
        return generic == null ? null : generic.factoryName();
    }

    protected void fillWithMostRecentDatabaseClass(ClassMetaData cd)
        throws ClassNotFoundException
    {
        throw new ClassNotFoundException(cd.getName());
    }

    /**
     * return handle to class in database
     * @see #getClassName(int)
     **/
    public final int getClassId(Object pc)
    {
        return getClassId(getClassName(pc));
    }

    /**
     * return handle to class in database
     * @see #getClassName(int)
     **/
    public abstract int getClassId(String className);

    /**
     * Get class meta data (runtime view) for a class currently in the database.
     * @param id The database handle, obtained with
     * {@link #getClassId(String)}.
     */
    public final ClassMetaData getClassMetaData(int id)
    {
        // The cache is read once without the lock, and the name is resolved before locking. The
        // second read inside the lock means that only one thread builds and stores the meta data
        // for a given id. clearIdCaches empties this cache.
        ClassMetaData res = (ClassMetaData)id2RTClass.get(id);
        if (res == null) {
            String className = getClassName(id);
            synchronized(this) {
                res = (ClassMetaData)id2RTClass.get(id);
                if (res == null) {
                    res = getClassMetaData(className);
                    id2RTClass.put(id, res);
                }
            }
        }
        return res;
    }

    final ClassMetaData getClassMetaData(LocalStateManager sm,
                                                PersistenceCapable pc)
    {
        int cid = sm.getClassId();
        // A class id of 0 means the state manager holds no database handle, so the lookup falls
        // back to the Java class name.
        if(cid == 0) return getClassMetaData(pc.getClass().getName());
        return getClassMetaData(cid);
    }

    /**
     * Get class meta data (runtime view) for an object.
     * If <code>pc</code> is persistence capable, we try to find
     * the class meta data via its state manager.
     */
    public final ClassMetaData getClassMetaData(PersistenceCapable pc)
    {
        LocalPersistenceManager lpm =
            (LocalPersistenceManager)pc.jdoGetPersistenceManager();
        if (lpm != null) {
            LocalStateManager sm = lpm.getStateManager(pc);
            // The state manager is used only if it belongs to this very instance. Otherwise the
            // lookup goes by the Java class name.
            if (sm != null && sm.getPersistenceCapable() == pc) {
                return getClassMetaData(sm, pc);
            }
        }
        return getClassMetaData(pc.getClass().getName());
    }

    /**
     * Get class meta data (runtime view) for the type of a field, looked up
     * by the name of its registered class meta data.
     * @see TypeMetaData#asClassMetaData()
     * @see #getClassMetaData(String)
     */
    public final ClassMetaData getClassMetaDataForField(FieldMetaData fmd)
    {
        TypeMetaData tmd = fmd.getTypeMetaData();
        ClassMetaData cmd = tmd.asClassMetaData();
        // This fails at once when the field's type has no class meta data.
        if(cmd == null) {
            throw pmf.exception().runtime
                ("No class meta data available for '" + tmd + "'.");
        }
        // The runtime view is looked up by the name of the registered class meta data, not by the
        // field type's own name.
        return getClassMetaData(cmd.getRegisteredClassMetaData().getName());
    }

    /**
     * Get class meta data (runtime view) for the nested class of a field.
     * Absolutely equivalent to
     * {@link #getClassMetaDataForField(FieldMetaData) getClassMetaDataForField(
     * cmd.getFieldMetaData(slot))}.
     */
    public final ClassMetaData getClassMetaDataForSlot(
        ClassMetaData cmd, int slot)
    {
        return getClassMetaDataForField(cmd.getFieldMetaData(slot));
    }

    /**
     * return the name of the class for a database handle
     * @see #getClassId(String)
     **/
    public abstract String getClassName(int handle);

    /**
     * Get the RTTI for a Java object. If generification is active,
     * this method will return a custom name.
     * @see #makeGeneric(String)
     */
    public String getClassName(Object pc)
    {
        // While generic, getClassId(Object) also uses this custom name.
        if(generic != null) return generic.getClassName(pc);
        return pc.getClass().getName();
    }

    /**
     * return the database to which this object manager is attached
     **/
    public abstract LocalDatabase getDatabase();

    public abstract KeyExtractor getKeyExtractor(int classId);

    public abstract ObjectReader getObjectReader(int classId);

    public abstract ObjectWriter getObjectWriter(int classId);

    public final LocalPersManagerFactory getPersistenceManagerFactory()
    {
        return pmf;
    }

    /**
     * Get a type meta data instance.
     */
    public final TypeMetaData getTypeMetaData(String typeName)
    {
        TypeMetaData tmd;
        // Only the outermost array level is removed on each call. For example, "int[][]" becomes
        // getTypeMetaData("int[]").getArrayOf(), which in turn resolves "int".
        int n = typeName.lastIndexOf("[]");
        if(n >= 0) {
            tmd = getTypeMetaData(
                typeName.substring(0, n)).getArrayOf();
        }
        else {
            tmd = BasicTypeMetaData.get(typeName);
            if(tmd == null) tmd = getClassMetaData(typeName);
        }
        return tmd;
    }

    /**
     * Instantiate an object's implementation.
     */
    public PersistenceCapable instantiateObject(ClassMetaData cd,
                                                StateManager sm)
    {
        // An implementator, when set, is instantiated in place of the class itself.
        if(cd.getImplementator() != null)
            return newInstance(cd.getImplementator(), sm);
        else
            return newInstance(cd, sm);
    }

    static boolean isCollection(Class cls)
    {
        // java.util.Collection is resolved on first use and then reused.
        if(collectionClass == null) {
            collectionClass = classForName("java.util.Collection");
        }
        return collectionClass.isAssignableFrom(cls);
    }

    /**
     * @see #makeGeneric(String)
     */
    public final boolean isGeneric()
    {
        return generic != null;
    }

    public boolean isSpecial(int id)
    {
        return false;
    }

    /**
     * While generic, the runtime class is not loaded. The base fill method always throws
     * ClassNotFoundException, so a subclass must override it to support generic mode.
     */
    protected void loadRuntimeClass(ClassMetaData cd)
        throws ClassNotFoundException, IOException
    {
        if(generic == null) {
            super.loadRuntimeClass(cd);
        }
        else {
            fillWithMostRecentDatabaseClass(cd);
        }
    }

    public ClassManager makeGeneric(String factoryName)
    {
        return makeGeneric("com.midaza.rt.generic.GenericManager", factoryName);
    }

    protected final ClassManager makeGeneric(
        String managerClassName, String factoryName)
    {
        // setGeneric runs only after init succeeds. Any failure in loading, instantiation or init
        // is wrapped in a runtime exception and leaves the current mode unchanged.
        try {
            synchronized(this) {
                GenericClassManagerIfc g = (GenericClassManagerIfc)
                    loadClass(managerClassName).newInstance();
                g.init(this, factoryName);
                setGeneric(g);
                return this;
            }
        }
        catch(Exception x) {
            throw pmf.exception().runtime
                ("Unable to create generic class manager " +
                 managerClassName + " with factory " + factoryName +
                 ".", x);
        }
    }

    /**
     * Allocate a new instance of run-time enhanced class.
     */
    public PersistenceCapable newInstance(
        int classId, StateManager sm)
    {
        return newInstance(getClassMetaData(classId), sm);
    }

    /**
     * Allocate a new instance of generated or generic class.
     */
    public PersistenceCapable newInstance(
        ClassMetaData cd, StateManager sm)
    {
        // Built-in class meta data always skip the generic manager and use the loaded Java class.
        if(generic != null && !(cd instanceof BuiltInClassMetaData)) {
            return generic.newInstance(cd, sm, this);
        }
        PersistenceCapable res;
        synchronized(pcFactories) {
            res = (PersistenceCapable)pcFactories.get(
                cd.getName());
        }
        // The stored prototype is never returned itself. jdoNewInstance gives a new instance bound
        // to the given state manager.
        if(res != null) return (PersistenceCapable)res.jdoNewInstance(sm);
        Class cls = null;
        PersistenceCapable factory;
        String clsName = cd.getName();
        try {
            cls = loadClass(clsName);
        }
        catch (ClassNotFoundException x) {
            throw pmf.exception().internal(
                "Could not find class " + clsName, x);
        }
        // The map is read again under its lock, so at most one prototype is stored per class name.
        // The prototype is created with a null state manager.
        synchronized(pcFactories) {
            factory = (PersistenceCapable)pcFactories.get(clsName);
            if(factory == null) {
                factory = jdoImplHelper.newInstance(cls, null);
                pcFactories.put(clsName, factory);
            }
        }
        return (PersistenceCapable)factory.jdoNewInstance(sm);
    }

    public final void setGeneric(GenericClassManagerIfc g)
    {
        generic = g;        
    }

    public abstract void ungetObjectReader(ObjectReader objectReader);

    public abstract void ungetObjectWriter(ObjectWriter objectWriter);
}
