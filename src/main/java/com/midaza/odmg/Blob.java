package com.midaza.odmg;

import com.midaza.jdo.AbstractBlob;
import com.midaza.rt.db.BlobAdapter;

/**
 * The blob class of the ODMG binding; see {@link AbstractBlob}. The binding reads blob fields
 * and storage fields alike into Blob objects.
 */
public class Blob extends AbstractBlob {

    private Blob(BlobAdapter implementation) {
        super(implementation);
    }

    /**
     * The blob over a backend's blob implementation, or null for null.
     */
    public static Blob _pt_makeblob(BlobAdapter implementation) {
        return implementation == null ? null : new Blob(implementation);
    }

    /**
     * The blob over a backend's storage implementation, or null for null.
     */
    public static Blob _pt_makestorage(BlobAdapter implementation) {
        return implementation == null ? null : new Blob(implementation);
    }

    public AbstractBlob makeCopy(BlobAdapter implementation, boolean managed) {
        return new Blob(implementation);
    }
}
