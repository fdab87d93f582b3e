package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Lets a class manager work without the application's classes: it creates
 * generic objects from the class meta data read from the database
 * ({@link ClassManager#makeGeneric(String)}).
 */
public interface GenericClassManagerIfc
{
    /**
     * Sets up the manager for the given class manager, with the generic object
     * factory of the given class name.
     * @return whether the manager can be used
     */
    boolean init(ClassManager parent, String objectFactoryName);

    void deinit();

    /**
     * The class name of the generic object factory.
     */
    String factoryName();

    /**
     * The name of the database class of an object; for a generic object the
     * class it stands for.
     */
    String getClassName(Object pc);

    /**
     * Creates an instance of the class described, managed by the given state
     * manager.
     */
    PersistenceCapable newInstance(ClassMetaData desc, StateManager sm, ClassManager parent);
}
