package com.midaza.jdo;

import com.midaza.rt.db.BlobAdapter;
import com.midaza.rt.db.LocalPersistenceManager;

import javax.jdo.PersistenceManager;

/**
 * The blob class of the JDO binding; see {@link AbstractBlob}.
 */
public class Blob extends AbstractBlob {

    /**
     * A new, empty blob of the backend of the given persistence manager. It belongs to an object
     * once it is stored in a field of that object.
     */
    public Blob(PersistenceManager pm) {
        super(((LocalPersistenceManager) pm).getAdapterFactory()
              .makeBlob((LocalPersistenceManager) pm, (short) 0));
    }

    private Blob(BlobAdapter implementation) {
        super(implementation);
    }

    /**
     * The blob over a backend's blob implementation, or null for null.
     */
    public static Blob _pt_make(BlobAdapter implementation) {
        return implementation == null ? null : new Blob(implementation);
    }

    public AbstractBlob makeCopy(BlobAdapter implementation, boolean managed) {
        return new Blob(implementation);
    }
}
