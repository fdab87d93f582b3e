package com.midaza.odmg;

/**
 * An object that is not of a persistence capable class was used where a persistent object is
 * needed. It is an org.odmg.ObjectNotPersistentException and names the object.
 */
public class ObjectNotPersistentException extends org.odmg.ObjectNotPersistentException {

    private final transient Object object;

    /**
     * @param object the object, or null
     */
    public ObjectNotPersistentException(String message, Object object) {
        super(message);
        this.object = object;
    }
}
