package com.midaza.odmg.adapter.poet;

import com.midaza.odmg.util.PObject;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * A named root: an object bound to a name in the database. The name is stored with the object in
 * a persistent object of this class, whose persistent fields are "name" (indexed by the name
 * index PtName_nameIdx, see rt.metadata.GlobalMetaData) and "object".
 */
public class Name extends PObject {

    private static final int NAME = 0;
    private static final int OBJECT = 1;

    static {
        JDOImplHelper.registerClass(Name.class, new String[] { "name", "object" },
                                    new Class[] { String.class, Object.class },
                                    new byte[] { CHECK_READ | CHECK_WRITE | SERIALIZABLE,
                                                 CHECK_READ | CHECK_WRITE | SERIALIZABLE },
                                    null, new Name());
    }

    private String name;
    private Object object;

    private Name() {
    }

    /**
     * @param object the object bound to the name
     * @param name the name
     */
    public Name(PersistenceCapable object, String name) {
        this.object = object;
        this.name = name;
    }

    protected PObject newEmptyInstance() {
        return new Name();
    }

    public String getName() {
        jdoLoad(NAME);
        return name;
    }

    /**
     * The object bound to the name.
     */
    public Object getRef() {
        jdoLoad(OBJECT);
        return object;
    }

    protected void provideField(int field) {
        switch (field) {
        case NAME:
            jdoStateManager.providedStringField(this, NAME, name);
            break;
        case OBJECT:
            jdoStateManager.providedObjectField(this, OBJECT, object);
            break;
        default:
            throw new IllegalArgumentException("no field " + field);
        }
    }

    protected void replaceField(int field) {
        switch (field) {
        case NAME:
            name = jdoStateManager.replacingStringField(this, NAME);
            break;
        case OBJECT:
            object = jdoStateManager.replacingObjectField(this, OBJECT);
            break;
        default:
            throw new IllegalArgumentException("no field " + field);
        }
    }

    protected void copyField(PObject other, int field) {
        Name o = (Name) other;
        switch (field) {
        case NAME:
            name = o.name;
            break;
        case OBJECT:
            object = o.object;
            break;
        default:
            throw new IllegalArgumentException("no field " + field);
        }
    }
}
