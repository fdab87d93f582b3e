package com.midaza.rt.metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A type that is stored by value: the primitives, String, the nullable
 * wrappers, the date, number and locale classes, blobs and storages.
 * <p>
 * There is one instance per type name, shared by all global meta data, so
 * basic types may be compared by identity.
 */
public final class BasicTypeMetaData
    extends TypeMetaData
{
    private static final Map byName = new HashMap();

    static {
        add("byte", 2);
        add("char", 3);
        add("int", 4);
        add("short", 5);
        add("long", 6);
        add("java.lang.String", 7);
        add("float", 8);
        add("double", 9);
        add("boolean", 10);
        add("java.util.Date", ID_DATE);
        add("com.midaza.jdo.Blob", ID_BLOB);
        add("com.midaza.odmg.Blob", ID_BLOB);
        add("java.math.BigDecimal", 19);
        add("java.math.BigInteger", 20);
        add("java.util.Locale", 21);
        add("com.midaza.jdo.Time", 24);
        add("com.midaza.jdo.Date", 25);
        add("com.midaza.jdo.Storage", ID_STORAGE);
        add("java.lang.Byte", WRAPPER_FLAG | 2);
        add("java.lang.Character", WRAPPER_FLAG | 3);
        add("java.lang.Integer", WRAPPER_FLAG | 4);
        add("java.lang.Short", WRAPPER_FLAG | 5);
        add("java.lang.Long", WRAPPER_FLAG | 6);
        add("java.lang.Float", WRAPPER_FLAG | 8);
        add("java.lang.Double", WRAPPER_FLAG | 9);
        add("java.lang.Boolean", WRAPPER_FLAG | 10);
    }

    private final int id;

    private BasicTypeMetaData(String name, int id)
    {
        super(name);
        this.id = id;
    }

    private static void add(String name, int id)
    {
        byName.put(name, new BasicTypeMetaData(name, id));
    }

    /**
     * Returns the basic type of the given name ("int", "java.lang.String",
     * ...), or null if the name is no basic type.
     */
    public static TypeMetaData get(String typeName)
    {
        return (TypeMetaData)byName.get(typeName);
    }

    /**
     * Returns the Java class of the basic type with the given id, or null if
     * there is none or it cannot be loaded.
     */
    static Class getJavaClass(int id)
    {
        switch(id) {
        case 2: return Byte.TYPE;
        case 3: return Character.TYPE;
        case 4: return Integer.TYPE;
        case 5: return Short.TYPE;
        case 6: return Long.TYPE;
        case 8: return Float.TYPE;
        case 9: return Double.TYPE;
        case 10: return Boolean.TYPE;
        }
        // Blobs have two names; the first one that loads is good enough for an
        // empty array.
        for(Iterator i = byName.values().iterator(); i.hasNext(); ) {
            BasicTypeMetaData t = (BasicTypeMetaData)i.next();
            if(t.id == id) {
                try {
                    return Class.forName(t.getName());
                }
                catch(ClassNotFoundException x) {
                    // try the next name
                }
            }
        }
        return null;
    }

    /**
     * Basic values are always stored with the object.
     */
    public boolean getEmbedded()
    {
        return true;
    }

    public int getId()
    {
        return id;
    }

    public boolean isBuiltIn()
    {
        return true;
    }

    public boolean isReference()
    {
        return false;
    }
}
