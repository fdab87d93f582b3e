package com.midaza.rt.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Deserializes the value of a serialized field that {@link SerializedPersistentOutputStream}
 * wrote: the references to persistent objects become the objects of the persistence manager,
 * and classes are loaded through the class loader of its factory.
 */
public class SerializedPersistentInputStream extends ObjectInputStream {

    private final LocalPersistenceManager pm;

    /**
     * @param pm the persistence manager of the object whose field is read
     */
    public SerializedPersistentInputStream(InputStream in, LocalPersistenceManager pm)
        throws IOException {
        super(in);
        this.pm = pm;
        enableResolveObject(true);
    }

    /**
     * Loads the class through the factory's class loader, falling back to the default for
     * classes it does not find (e.g. primitive types).
     */
    protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
        try {
            return pm.getLocalPersistenceManagerFactory().loadUserClass(desc.getName());
        } catch (ClassNotFoundException e) {
            return super.resolveClass(desc);
        }
    }

    /**
     * Replaces a reference by the persistent object it stands for.
     */
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof SerializedPersistentOutputStream.Reference) {
            SerializedPersistentOutputStream.Reference ref =
                (SerializedPersistentOutputStream.Reference) obj;
            return pm.getObject(new LookupReference(ref.blkId, ref.lval, ref.hval, ref.classId));
        }
        return obj;
    }
}
