package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

/**
 * The temporary state manager that LocalPersistenceManager.extract gives an object without a
 * state manager for the time of one KeyExtractor call. It has no id and stays transient, so the
 * object is not managed by it.
 * <p>
 * The class keeps the name under which the call site refers to it. It compiles only as long as
 * LocalPersistenceManager has no anonymous class of its own, which javac would give the same
 * name.
 */
final class LocalPersistenceManager$1 extends LocalStateManager {

    /**
     * @param pc    the object
     * @param owner the persistence manager that makes the call
     * @param pm    the persistence manager the state manager reports
     */
    LocalPersistenceManager$1(PersistenceCapable pc, LocalPersistenceManager owner,
                              LocalPersistenceManager pm) {
        super(pm, pc, 0, (short) 0, 0);
    }
}
