package com.midaza.rt.db;

/**
 * An object that registered with LocalTransaction.register and is told when the transaction
 * prepares and terminates. Later registrations are told first.
 */
public interface BoundToTransaction {

    /**
     * Called before the outermost commit, checkpoint or flush writes anything.
     */
    void transactionPrePrepare();

    /**
     * Called once the outermost level has ended, before the locks are released; also after a
     * failure.
     */
    void transactionPreTerminate();

    /**
     * Called when the transaction has terminated; the registration ends with it.
     */
    void transactionTerminated();
}
