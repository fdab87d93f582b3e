package com.midaza.odmg;

/**
 * An object does not exist in the database (any more).
 */
public class NoSuchObjectException extends POETRuntimeException {

    private final ObjectId objectId;

    /**
     * The message is the prefix followed by "Object does not exist " and the id.
     * @param objectId the id of the missing object
     * @param prefix the beginning of the message (the binding's message prefix)
     */
    public NoSuchObjectException(ObjectId objectId, String prefix) {
        super(prefix + "Object does not exist " + objectId);
        this.objectId = objectId;
    }

    /**
     * @param cause the exception that caused this one, or null
     */
    public NoSuchObjectException(String message, Exception cause) {
        super(message, cause);
        this.objectId = null;
    }

    /**
     * @param cause the exception that caused this one, or null
     * @param nativeErrorInfo the native error, or null
     */
    public NoSuchObjectException(String message, Exception cause, NativeErrorInfo nativeErrorInfo) {
        super(message, cause, nativeErrorInfo);
        this.objectId = null;
    }
}
