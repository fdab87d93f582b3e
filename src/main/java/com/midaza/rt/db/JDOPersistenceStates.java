package com.midaza.rt.db;

/**
 * The object states that a LocalStateManager takes, as numbers from 0 to 33. "Pending" states are
 * being written by a commit or flush, "flushed" ones have been written to the backend within the
 * transaction, and "tracked" ones were entered by a nested transaction level and are not yet
 * changed in it. Provisional objects are new objects that were only reached from an object made
 * persistent; they stay persistent only if they are still reached when the commit writes.
 */
public interface JDOPersistenceStates {

    /** Not managed, or no longer managed. */
    short TRANSIENT = 0;
    /** Made persistent in this transaction. */
    short PERSISTENT_NEW = 1;
    short PERSISTENT_NEW_PENDING = 2;
    short PERSISTENT_NEW_FLUSHED = 3;
    short PERSISTENT_NEW_TRACKED = 4;

    /** Reached from a new object only. */
    short PROVISIONAL_NEW = 5;
    short PROVISIONAL_NEW_PENDING = 6;
    short PROVISIONAL_NEW_FLUSHED = 7;
    short PROVISIONAL_NEW_TRACKED = 8;

    /** Changed in this transaction. */
    short PERSISTENT_DIRTY = 9;
    short PERSISTENT_DIRTY_PENDING = 10;
    short PERSISTENT_DIRTY_FLUSHED = 11;
    short PERSISTENT_DIRTY_TRACKED = 12;

    /** Deleted in this transaction. */
    short PERSISTENT_DELETED = 13;
    /** Deleted, with its values read. */
    short PERSISTENT_DELETED_LOADED = 14;
    short PERSISTENT_DELETED_PENDING = 15;
    short PERSISTENT_DELETED_FLUSHED = 16;

    /** Made persistent and deleted in this transaction before it was written. */
    short PERSISTENT_NEW_DELETED = 17;
    short PERSISTENT_NEW_DELETED_PENDING = 18;
    short PERSISTENT_NEW_DELETED_FLUSHED = 19;

    /** Persistent, values not loaded. */
    short HOLLOW = 20;
    /** Persistent, loaded in this transaction and unchanged. */
    short PERSISTENT_CLEAN = 21;
    /** Persistent, loaded, outside of the transaction. */
    short PERSISTENT_NONTRANSACTIONAL = 22;

    /** Transient but transactional. */
    short TRANSIENT_CLEAN = 23;
    short TRANSIENT_DIRTY = 24;
    short TRANSIENT_DIRTY_TRACKED = 25;

    /** Made persistent and written in this transaction, then deleted. */
    short PERSISTENT_NEW_WRITTEN_DELETED = 26;
    short PERSISTENT_NEW_WRITTEN_DELETED_PENDING = 27;
    short PERSISTENT_NEW_WRITTEN_DELETED_FLUSHED = 28;

    /** Made persistent and written in this transaction, then changed. */
    short PERSISTENT_NEW_WRITTEN_DIRTY = 29;
    short PERSISTENT_NEW_WRITTEN_DIRTY_PENDING = 30;
    short PERSISTENT_NEW_WRITTEN_DIRTY_FLUSHED = 31;
    short PERSISTENT_NEW_WRITTEN_DIRTY_TRACKED = 32;

    /** Replaced, or moved to another persistence manager: every use fails. */
    short UNUSABLE = 33;
}
