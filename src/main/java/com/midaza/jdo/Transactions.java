package com.midaza.jdo;

import com.midaza.rt.db.LocalTransaction;

import java.util.Properties;

import javax.jdo.Transaction;

/**
 * Helpers for the transactions of the runtime.
 */
public final class Transactions {

    private Transactions() {
    }

    /**
     * Sets the properties of a transaction (e.g. readOnly, shareThread, isolationLevel) that the
     * next begin uses; the defaults come from the factory.
     * @throws RuntimeException if a key is no transaction property
     */
    public static void setProperties(Transaction tx, Properties properties) {
        ((LocalTransaction) tx).setProperties(properties);
    }
}
