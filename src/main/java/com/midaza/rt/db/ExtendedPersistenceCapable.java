package com.midaza.rt.db;

/**
 * Implemented by verifiable classes, which carry a seal (a version stamp) in the field _pt_seal.
 * The enhancer adds this interface and both methods; GenericObject implements them by hand.
 */
public interface ExtendedPersistenceCapable {

    /**
     * Returns the seal of the object.
     */
    long GetSeal();

    /**
     * Sets the seal of the object.
     */
    void SetSeal(long seal);
}
