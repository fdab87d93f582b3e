package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

/**
 * A saved state of an object, taken in one transaction section. The restorables of an object form
 * a chain, newest first: restore and forget return the previous one.
 */
public interface Restorable {

    /**
     * Moves this restorable to another section; used when a nested section commits into its
     * parent.
     */
    void adopt(TransactionSection section);

    /**
     * Puts the saved values into the object of the given state manager.
     */
    void copyTo(ExtendedStateManager sm);

    /**
     * Drops this restorable and returns the previous one.
     */
    Restorable forget();

    /**
     * The section in which this restorable was taken.
     */
    TransactionSection getTxnSection();

    /**
     * Whether the previous restorable belongs to the given section.
     */
    boolean hasPredecessorFor(TransactionSection section);

    /**
     * Whether the section of this restorable has ended.
     */
    boolean isObsolete();

    /**
     * Puts the saved values and state back and returns the previous restorable.
     */
    Restorable restore();

    /**
     * Saves the values of the given object, replacing those saved before.
     */
    void store(PersistenceCapable source);
}
