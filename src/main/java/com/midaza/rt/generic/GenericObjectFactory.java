package com.midaza.rt.generic;

import com.midaza.rt.db.ClassManager;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.StateManager;

/**
 *  produces an anonymous instance of the class <code>GenericObject</code>
 *  optimized for access via reflection
 */
public class GenericObjectFactory {

    /**
     *  Creates a generic value object.
     * @param desc definition of the class this object should belong to
     * @param jdoStateManager the state manager this object should be associated with
     * @param parent the class manager creating this object
     *
     */
    public GenericObject newInstance(ClassMetaData     desc, StateManager jdoStateManager, ClassManager parent) {
        // Each call builds a new object. The constructor is protected, so creation from outside
        // goes through this package.
        return new GenericObject(desc, jdoStateManager, parent);
    }
}
