package com.midaza.odmg.util;

import com.midaza.rt.db.ExtendedStateManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The base of the persistent classes that the ODMG binding brings along: its collections, its
 * map and the name class. The enhancer leaves the classes of the binding alone, so they implement
 * the JDO contract by hand, as the enhancer would: a subclass registers its persistent fields
 * with {@link JDOImplHelper} when it is loaded, hands their values over in provideField,
 * replaceField and copyField, and calls {@link #jdoLoad(int)} before it reads a field and
 * {@link #jdoMakeDirty(String)} before it changes one.
 * <p>
 * A collection of the binding may also be the value of a field that its owner stores embedded.
 * It then gets the state manager of the owner, like the tracked collections of the runtime, and
 * has no identity of its own: it is neither persistent nor transactional, and a change marks the
 * owner dirty.
 */
public abstract class PObject implements PersistenceCapable, Cloneable, Serializable {

    /**
     * The state manager of the object or of its owner, or null.
     */
    protected transient StateManager jdoStateManager;

    /**
     * How the fields may be accessed (LOAD_REQUIRED, READ_OK or READ_WRITE_OK), as the state
     * manager tells in replacingFlags.
     */
    protected transient byte jdoFlags;

    protected PObject() {
    }

    /**
     * A new empty instance of the same class, without state manager.
     */
    protected abstract PObject newEmptyInstance();

    /**
     * Hands the value of the field to the state manager (providedXxxField).
     */
    protected abstract void provideField(int field);

    /**
     * Sets the field to the value the state manager gives (replacingXxxField).
     */
    protected abstract void replaceField(int field);

    /**
     * Sets the field to the value it has in the other object, which is of the same class.
     */
    protected abstract void copyField(PObject other, int field);

    /**
     * The state manager of the object itself: null without state manager or when it has the
     * state manager of an owner.
     */
    private StateManager ownStateManager() {
        StateManager sm = jdoStateManager;
        if (sm instanceof ExtendedStateManager
            && ((ExtendedStateManager) sm).getPersistenceCapable() != this) {
            return null;
        }
        return sm;
    }

    /**
     * Makes the state manager load the object if the field is not loaded yet, as an enhanced
     * getter does.
     */
    protected final void jdoLoad(int field) {
        StateManager sm = jdoStateManager;
        if (jdoFlags > 0 && sm != null && !sm.isLoaded(this, field)) {
            sm.getObjectField(this, field, null);
        }
    }

    /**
     * Loads the object and marks it dirty, before the field is changed.
     */
    protected final void jdoPrepareWrite(int field, String fieldName) {
        jdoLoad(field);
        jdoMakeDirty(fieldName);
    }

    /**
     * Lets the state manager load the object before it is serialized.
     */
    public final void jdoPreSerialize() {
        if (jdoStateManager != null) {
            jdoStateManager.preSerialize(this);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        jdoPreSerialize();
        out.defaultWriteObject();
    }

    /**
     * The copy has no state manager; a subclass copies its content.
     */
    public Object clone() {
        try {
            PObject copy = (PObject) super.clone();
            copy.jdoStateManager = null;
            copy.jdoFlags = READ_WRITE_OK;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    // ----------------------------------------------------------------- PersistenceCapable

    public PersistenceManager jdoGetPersistenceManager() {
        StateManager sm = jdoStateManager;
        return sm == null ? null : sm.getPersistenceManager(this);
    }

    /**
     * The current state manager decides on the replacement; the first one is checked by
     * JDOImplHelper.
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm) throws SecurityException {
        if (jdoStateManager != null) {
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        } else {
            JDOImplHelper.checkAuthorizedStateManager(sm);
            jdoStateManager = sm;
        }
    }

    public final void jdoReplaceFlags() {
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    public final void jdoProvideField(int field) {
        provideField(field);
    }

    public final void jdoProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            provideField(fields[i]);
        }
    }

    public final void jdoReplaceField(int field) {
        replaceField(field);
    }

    public final void jdoReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            replaceField(fields[i]);
        }
    }

    /**
     * @throws IllegalArgumentException if the other object is of another class
     */
    public final void jdoCopyFields(Object other, int[] fields) {
        if (other == null || other.getClass() != getClass()) {
            throw new IllegalArgumentException("cannot copy fields from " + other);
        }
        for (int i = 0; i < fields.length; i++) {
            copyField((PObject) other, fields[i]);
        }
    }

    /**
     * Marks the object dirty, or the owner if the object has the owner's state manager.
     */
    public void jdoMakeDirty(String fieldName) {
        StateManager sm = jdoStateManager;
        if (sm == null) {
            return;
        }
        if (sm instanceof ExtendedStateManager) {
            PersistenceCapable holder = ((ExtendedStateManager) sm).getPersistenceCapable();
            if (holder != this) {
                sm.makeDirty(holder, null);
                return;
            }
        }
        sm.makeDirty(this, fieldName);
    }

    public Object jdoGetObjectId() {
        StateManager sm = ownStateManager();
        return sm == null ? null : sm.getObjectId(this);
    }

    public Object jdoGetTransactionalObjectId() {
        StateManager sm = ownStateManager();
        return sm == null ? null : sm.getTransactionalObjectId(this);
    }

    public Object jdoGetVersion() {
        StateManager sm = ownStateManager();
        return sm == null ? null : sm.getVersion(this);
    }

    public boolean jdoIsDirty() {
        StateManager sm = ownStateManager();
        return sm != null && sm.isDirty(this);
    }

    public boolean jdoIsTransactional() {
        StateManager sm = ownStateManager();
        return sm != null && sm.isTransactional(this);
    }

    public boolean jdoIsPersistent() {
        StateManager sm = ownStateManager();
        return sm != null && sm.isPersistent(this);
    }

    public boolean jdoIsNew() {
        StateManager sm = ownStateManager();
        return sm != null && sm.isNew(this);
    }

    public boolean jdoIsDeleted() {
        StateManager sm = ownStateManager();
        return sm != null && sm.isDeleted(this);
    }

    public boolean jdoIsDetached() {
        return false;
    }

    /**
     * A new empty instance with the given state manager; its fields are loaded on first use.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        PObject pc = newEmptyInstance();
        pc.jdoFlags = LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return pc;
    }

    /**
     * Same as {@link #jdoNewInstance(StateManager)}; there are no key fields.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        return jdoNewInstance(sm);
    }

    /**
     * There is no object id class.
     */
    public Object jdoNewObjectIdInstance() {
        return null;
    }

    /**
     * There is no object id class.
     */
    public Object jdoNewObjectIdInstance(Object key) {
        return null;
    }

    /**
     * There are no key fields.
     */
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    }
}
