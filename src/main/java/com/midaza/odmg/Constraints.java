package com.midaza.odmg;

/**
 * The callbacks of a persistent class of the ODMG binding. The binding calls them after the
 * JDO callbacks (javax.jdo.InstanceCallbacks) of an object that implements both.
 */
public interface Constraints {

    /**
     * Called before the object is written.
     * @throws ConstraintViolation to refuse the write
     */
    void preWrite() throws ConstraintViolation;

    /**
     * Called before the object is deleted.
     * @throws ConstraintViolation to refuse the delete
     */
    void preDelete() throws ConstraintViolation;

    /**
     * Called after the fields of the object were read.
     */
    void postRead();
}
