package com.midaza.rt.db;

/**
 * The bits of LocalTransaction.getFlags. The low bits hold the transaction properties; 0x40,
 * 0x80, 0x100, 0x800 and 0x20000 tell which processing step runs, and only one of them is set at
 * a time.
 */
public interface TransactionFlags {

    /** restoreOnAbort */
    int RESTORE_ON_ABORT = 0x1;
    /** restoreNewBoundObjectsOnAbort */
    int RESTORE_NEW_BOUND_OBJECTS_ON_ABORT = 0x2;
    /** shareThread */
    int SHARE_THREAD = 0x4;
    /** readAfterTerminate, the retain values option */
    int RETAIN_VALUES = 0x8;
    /** nontransactional write */
    int NONTRANSACTIONAL_WRITE = 0x10;
    /** readOnly */
    int READ_ONLY = 0x20;
    /** a commit runs */
    int COMMITTING = 0x40;
    /** a checkpoint runs */
    int CHECKPOINTING = 0x80;
    /** an abort runs */
    int ABORTING = 0x100;
    /** nullOutNonPersistent */
    int NULL_OUT_NON_PERSISTENT = 0x200;
    /** downgradeLocksOnCheckpoint */
    int DOWNGRADE_LOCKS_ON_CHECKPOINT = 0x400;
    /** a prepare runs */
    int PREPARING = 0x800;
    /** the bits that mark a prepared transaction */
    int PREPARED_MASK = 0x7000;
    /** unlockWhenDropped */
    int UNLOCK_WHEN_DROPPED = 0x8000;
    /** clearAfterTerminate */
    int CLEAR_AFTER_TERMINATE = 0x10000;
    /** a flush runs */
    int FLUSHING = 0x20000;
    /** enableFlush, also set by shadowIndexes */
    int ENABLE_FLUSH = 0x40000;
    /** shadowIndexes */
    int SHADOW_INDEXES = 0x80000;
    /** readAfterDelete */
    int READ_AFTER_DELETE = 0x100000;
    /** the processing bits */
    int PROCESSING_MASK = 0x209c0;
}
