package com.midaza.rt.db.tracked;

import com.midaza.rt.db.PersistentObject;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A second class object that tracks its changes: a collection or map held by a field of a
 * persistent object. It gets the state manager of its owner through jdoReplaceStateManager and
 * marks the owner dirty (StateManager.makeDirty) before each change of its content, so that the
 * owner is written at commit.
 * <p>
 * It is persistence capable only to carry the owner's state manager: it has no fields, no object
 * id and no life cycle state of its own. The defaults here implement PersistenceCapable that way;
 * an implementation supplies the state manager field.
 */
public interface TrackedObject extends PersistentObject {

    /**
     * The state manager of the owner, or null if the object has no owner.
     */
    StateManager _pt_getStateManager();

    /**
     * The owner's persistence manager, asked through the owner's state manager.
     */
    default PersistenceManager jdoGetPersistenceManager() {
        StateManager sm = _pt_getStateManager();
        return sm == null ? null : sm.getPersistenceManager(this);
    }

    /**
     * There are no fields.
     */
    default void jdoProvideField(int fieldNumber) {
        throw new IllegalArgumentException("no field " + fieldNumber);
    }

    default void jdoProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            jdoProvideField(fieldNumbers[i]);
        }
    }

    /**
     * There are no fields.
     */
    default void jdoReplaceField(int fieldNumber) {
        throw new IllegalArgumentException("no field " + fieldNumber);
    }

    default void jdoReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            jdoReplaceField(fieldNumbers[i]);
        }
    }

    /**
     * There are no flags.
     */
    default void jdoReplaceFlags() {
    }

    /**
     * There are no fields.
     */
    default void jdoCopyFields(Object other, int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            throw new IllegalArgumentException("no field " + fieldNumbers[i]);
        }
    }

    /**
     * Marks the owner dirty, whatever the field name.
     */
    default void jdoMakeDirty(String fieldName) {
        Tracking.makeDirty(_pt_getStateManager());
    }

    default Object jdoGetObjectId() {
        return null;
    }

    default Object jdoGetTransactionalObjectId() {
        return null;
    }

    default Object jdoGetVersion() {
        return null;
    }

    default boolean jdoIsDirty() {
        return false;
    }

    default boolean jdoIsTransactional() {
        return false;
    }

    default boolean jdoIsPersistent() {
        return false;
    }

    default boolean jdoIsNew() {
        return false;
    }

    default boolean jdoIsDeleted() {
        return false;
    }

    default boolean jdoIsDetached() {
        return false;
    }

    /**
     * A new empty instance of the same class, owned through the given state manager.
     */
    default PersistenceCapable jdoNewInstance(StateManager sm) {
        PersistenceCapable pc = (PersistenceCapable) Tracking.newInstance(getClass());
        pc.jdoReplaceStateManager(sm);
        return pc;
    }

    /**
     * Same as {@link #jdoNewInstance(StateManager)}; there are no key fields to take over.
     */
    default PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        return jdoNewInstance(sm);
    }

    /**
     * There is no object id class.
     */
    default Object jdoNewObjectIdInstance() {
        return null;
    }

    /**
     * There is no object id class.
     */
    default Object jdoNewObjectIdInstance(Object key) {
        return null;
    }

    /**
     * There are no key fields.
     */
    default void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    default void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs,
                                            Object oid) {
    }

    default void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc,
                                              Object oid) {
    }
}
