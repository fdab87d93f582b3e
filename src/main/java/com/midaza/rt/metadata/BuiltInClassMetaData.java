package com.midaza.rt.metadata;

/**
 * A class the global meta data knows from the start: java.lang.Object, the
 * standard collection and map classes with their tracked implementations, the
 * system classes of the backend and, with ODMG enabled, the ODMG classes. Map
 * entry classes are built-in as well.
 * <p>
 * Built-in classes are never generic; the runtime always uses their Java
 * classes.
 */
public class BuiltInClassMetaData
    extends ClassMetaData
{
    private final boolean embeddedDefault;
    private final boolean persistenceCapable;
    private final boolean registeredInSchema;
    private ClassMetaData implementator;

    /**
     * @param id the type id (1 class, 17 collection, 22 map)
     * @param embedded whether instances are embedded in their owner
     * @param persistenceCapable whether instances are persistence capable
     * @param registeredInSchema whether the class is registered in a schema
     * as a system class
     */
    BuiltInClassMetaData(GlobalMetaData global, String name, int id, boolean embedded,
                         boolean persistenceCapable, boolean registeredInSchema)
    {
        super(global, name);
        setId(id);
        setEmbedded(embedded);
        this.embeddedDefault = embedded;
        this.persistenceCapable = persistenceCapable;
        this.registeredInSchema = registeredInSchema;
    }

    public boolean getEmbeddedDefault()
    {
        return embeddedDefault;
    }

    public ClassMetaData getImplementator()
    {
        return implementator;
    }

    public boolean isBuiltIn()
    {
        return true;
    }

    public boolean isPersistenceCapableType()
    {
        return persistenceCapable;
    }

    public boolean isRegisteredInSchema()
    {
        return registeredInSchema;
    }

    void setImplementator(ClassMetaData implementator)
    {
        this.implementator = implementator;
    }
}
