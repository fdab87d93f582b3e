package com.midaza.odmg;

/**
 * An object is used by a transaction of another persistence manager.
 */
public class TransactionConflictException extends POETRuntimeException {

    public TransactionConflictException(String message) {
        super(message);
    }
}
