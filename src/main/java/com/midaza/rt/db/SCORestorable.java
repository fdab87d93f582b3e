package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

/**
 * A saved state of an embedded object (a second class object) that is kept inside the snapshot of
 * its owner.
 */
public interface SCORestorable {

    /**
     * Returns the embedded object with the saved values put back.
     */
    PersistenceCapable restoreContent();
}
