package com.midaza.rt.generic;

import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.GenericClassManagerIfc;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * This class is a wrapper around the 
 * <code>GenericObjectfactory</code> creating generic objects
 */
public final class GenericManager implements GenericClassManagerIfc {
    protected   ClassManager            parent;
    protected   GenericObjectFactory    objectFactory;

    /**
     * After deinit both fields are null, so factoryName, newInstance and the error paths of
     * getFactory fail until init is called again.
     */
    public void deinit() {
        parent = null;
        objectFactory = null;
    }
    /**
    *  return name of generic object factory
    */
    public String factoryName() {
        return objectFactory.getClass().getName();
    }
    /**
    *  return the name of the class of an PersistenceCapable object.
    *  This can be either de-enhanced or generic
    *
    *  @param  classinstance persistence capable object
    *  @return the class name of this persistence capable object
    */
    public String getClassName( Object classinstance) {
        // Generic objects report their database class name rather than GenericObject.
        // classinstance must not be null.
        if (classinstance instanceof GenericObject) {
            return ((GenericObject)classinstance).getDatabaseClass().getName();
        } else {
            return classinstance.getClass().getName();
        }
    }
    
    /** get object factory for the generic implementation from
     *  class name
     *
     *  @param  objectFactoryName   class name of factory class
     *  @return GenericObjectFactory an instance of a descendant with the
     *                          functionality needed
     */
    private GenericObjectFactory getFactory(String objectFactoryName) {
        Class cl;
        Object                  obj;
        
        try {
            cl = Class.forName(objectFactoryName);
            // Class.newInstance needs an accessible no-argument constructor. A class that is not a
            // GenericObjectFactory fails at the cast with a ClassCastException, which is not
            // translated here.
            obj = cl.newInstance();
            return ((GenericObjectFactory) obj);
        } catch (ClassNotFoundException e) {
            throw parent.
                getPersistenceManagerFactory().bindingSupport().runtime(
                        "Class not found: " + objectFactoryName);
        } catch (InstantiationException e) {
            throw parent.
                getPersistenceManagerFactory().bindingSupport().runtime(
                        "Class not instantiable: " + objectFactoryName);
        } catch (IllegalAccessException e) {
            throw parent.getPersistenceManagerFactory().bindingSupport().runtime(
                        "Class not accessible: " + objectFactoryName);
        }            
    }

    public boolean init(ClassManager parent, String objectFactoryName) {
        
        // parent must be set before getFactory runs, because every failure path there reports
        // through parent's persistence manager factory.
        this.parent = parent;
        objectFactory = getFactory(objectFactoryName);
        // getFactory either returns an instance or throws, so a normal return from init is always
        // true.
        return (objectFactory != null);
    }    
    public PersistenceCapable newInstance(
            ClassMetaData desc, StateManager sm, ClassManager parent) {
        return objectFactory.newInstance(desc, sm, parent);
    }

}
