package com.midaza.odmg;

/**
 * A key that is already in a unique index was to be entered again.
 */
public class DuplicateKeyException extends POETRuntimeException {

    private final String indexName;

    public DuplicateKeyException(String message) {
        this(message, null, null, null);
    }

    /**
     * @param cause the exception that caused this one, or null
     */
    public DuplicateKeyException(String message, Exception cause) {
        this(message, cause, null, null);
    }

    /**
     * @param cause the exception that caused this one, or null
     * @param indexName the name of the index, or null if unknown
     * @param nativeErrorInfo the native error, or null
     */
    public DuplicateKeyException(String message, Exception cause, String indexName,
                                 NativeErrorInfo nativeErrorInfo) {
        super(message, cause, nativeErrorInfo);
        this.indexName = indexName;
    }
}
