package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A state manager of this runtime that knows its object, its persistence manager and the
 * LocalStateManager behind it.
 */
public interface ExtendedStateManager extends StateManager {

    /**
     * The id of the object.
     */
    Identifiable getId();

    /**
     * The persistence manager of the object.
     */
    LocalPersistenceManager getLocalPersistenceManager();

    /**
     * The LocalStateManager that keeps the state of the object.
     */
    LocalStateManager getLocalStateManager();

    /**
     * The object.
     */
    PersistenceCapable getPersistenceCapable();

    /**
     * The seal (version stamp) of the object, 0 when its class is not verifiable.
     */
    long getSeal();
}
