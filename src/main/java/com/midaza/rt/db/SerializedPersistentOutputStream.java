package com.midaza.rt.db;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

/**
 * Serializes the value of a serialized field. Persistent objects met in the value are not
 * serialized with it: each is written as a reference to its id, which
 * {@link SerializedPersistentInputStream} resolves on reading, and is collected in
 * {@link #getPersRefsArray()}, which the writer stores next to the value so that the database
 * knows the references.
 */
public class SerializedPersistentOutputStream extends ObjectOutputStream {

    private final LocalPersistenceManager pm;
    private final boolean replacePersistent;
    private final boolean makePersistent;
    private final ArrayList persRefs = new ArrayList();

    /**
     * @param pm the persistence manager of the object whose field is written
     * @param replacePersistent whether persistent objects are written as references; false
     * serializes them with the value
     * @param makePersistent whether transient persistence capable objects met in the value are
     * made persistent and written as references too; false serializes them with the value
     */
    public SerializedPersistentOutputStream(OutputStream out, LocalPersistenceManager pm,
                                            boolean replacePersistent, boolean makePersistent)
        throws IOException {
        super(out);
        this.pm = pm;
        this.replacePersistent = replacePersistent;
        this.makePersistent = makePersistent;
        enableReplaceObject(replacePersistent);
    }

    /**
     * The persistent objects written as references, each once, in the order they were met.
     */
    public Collection getPersRefsArray() {
        return persRefs;
    }

    /**
     * Replaces a first class persistent object (or a transient one, if they are made persistent)
     * by a reference. Second class objects (PersistentObject, e.g. tracked collections) and the
     * embedded objects of an owner are serialized with the value.
     */
    protected Object replaceObject(Object obj) throws IOException {
        if (!replacePersistent || !(obj instanceof PersistenceCapable)
            || obj instanceof PersistentObject) {
            return obj;
        }
        PersistenceCapable pc = (PersistenceCapable) obj;
        boolean replace = pc.jdoGetPersistenceManager() == null
            ? makePersistent
            : LocalPersistenceManager.getInternalObjectId(pc) != null;
        if (!replace) {
            return obj;
        }
        Referencable ref = pm.makePersistentNoAssertGetStateManager(pc, false).getRef();
        persRefs.add(pc);
        return new Reference(ref);
    }

    /**
     * Stands for a persistent object in the serialized value: its id and class id.
     */
    static final class Reference implements Serializable {
        private static final long serialVersionUID = 1L;

        final int blkId;
        final int lval;
        final short hval;
        final int classId;

        Reference(Referencable ref) {
            blkId = ref._pt_getBlkId();
            lval = ref._pt_getLVal();
            hval = ref._pt_getHVal();
            classId = ref._pt_getClassId();
        }
    }
}
