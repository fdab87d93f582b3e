package com.midaza.rt.db;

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
}
