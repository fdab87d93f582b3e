/*
 * A state manager helper is swapped into an object for one provideFields or replaceFields call, so
 * that the object's enhanced field callbacks land on the helper instead of on its own state
 * manager. Each of those calls records the object's state manager as the delegee, installs the
 * helper, runs the field callbacks and puts the state manager back in a finally block. Subclasses
 * override only the provided or replacing callbacks they need. Every other StateManager call goes
 * on to the delegee, so those calls need a delegee to be set first.
 */
package com.midaza.rt.db;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A state manager that stands in for the state manager of an object for a moment, so that the
 * object hands its field values to it (provideFields) or takes new values from it
 * (replaceFields). Readers, writers, snapshots and the other helpers override the provided*Field
 * or replacing*Field callbacks they need. Every other call is forwarded to the delegee, the
 * object's own state manager.
 */
public abstract class DelegatingStateManager implements StateManager {

    /**
     * Set by provideFields and replaceFields and left in place after they return; only setDelegee
     * changes it, so the helper keeps pointing at the last state manager it served.
     */
    private ExtendedStateManager delegee;

    /**
     * No delegee is set yet, so bindingSupport falls back to the global binding support and the
     * forwarding methods cannot be used until a delegee is set.
     */
    protected DelegatingStateManager() {
    }

    /**
     * The binding support of the delegee's persistence manager, or the global one while no
     * delegee is set.
     */
    public BindingSupport bindingSupport() {
        // The field is read once into a local so that the null test and the call that follows both
        // see the same value.
        ExtendedStateManager d = delegee;
        return (d == null)
               ? BindingSupport.getBindingSupport()
               : d.getLocalPersistenceManager().bindingSupport();
    }

    public ExtendedStateManager getDelegee() {
        return delegee;
    }

    public LocalPersistenceManager getLocalPersistenceManager() {
        // Needs a delegee; unlike bindingSupport there is no fallback for an unset one.
        return delegee.getLocalPersistenceManager();
    }

    public LocalStateManager getLocalStateManager() {
        // Needs a delegee, as getLocalPersistenceManager does.
        return delegee.getLocalStateManager();
    }

    public LocalTransaction getTransaction() {
        // Resolves through the delegee's persistence manager, so it is the transaction of
        // whichever state manager was set last.
        return getLocalPersistenceManager().getTransaction();
    }

    /**
     * Sets the state manager that calls are forwarded to; null detaches this helper.
     */
    public void setDelegee(ExtendedStateManager delegee) {
        this.delegee = delegee;
    }

    /**
     * Makes the object hand the values of the given fields to this helper. The delegee becomes
     * sm, and sm is the object's state manager again afterwards, even when a callback throws.
     */
    public void provideFields(PersistenceCapable pc, ExtendedStateManager sm, int[] slots) {
        // The delegee must be set before the swap, because any callback not overridden during
        // jdoProvideFields is forwarded to it.
        setDelegee(sm);
        // Under JDO, an object that already has a state manager asks that manager through
        // replacingStateManager whether to accept the new one, so here sm itself lets the helper
        // in.
        pc.jdoReplaceStateManager(this);
        try {
            // The object calls a provided*Field method on this helper for each slot given.
            pc.jdoProvideFields(slots);
        }
        finally {
            // Here the helper's own replacingStateManager is asked, and it returns sm, so the
            // object always ends up with its own state manager again.
            pc.jdoReplaceStateManager(sm);
        }
    }

    /**
     * provideFields for the object of the given state manager.
     */
    public void provideFields(ExtendedStateManager sm, int[] slots) {
        // The same sm serves as the delegee and as the manager that is restored afterwards.
        provideFields(sm.getPersistenceCapable(), sm, slots);
    }

    /**
     * Makes the object take the values of the given fields from this helper, then its flags (see
     * replacingFlags). The delegee becomes sm, and sm is the object's state manager again
     * afterwards, even when a callback throws.
     */
    public void replaceFields(PersistenceCapable pc, ExtendedStateManager sm, int[] slots) {
        // Set before the swap so that callbacks the subclass does not override, and
        // replacingFlags, reach sm.
        setDelegee(sm);
        pc.jdoReplaceStateManager(this);
        try {
            // The object calls a replacing*Field method on this helper for each slot given and
            // stores what it returns.
            pc.jdoReplaceFields(slots);
            // The flags are replaced after the fields, and unless a subclass overrides
            // replacingFlags they come from sm.
            pc.jdoReplaceFlags();
        }
        finally {
            // Restored even when a replacing callback throws, so a failed read never leaves the
            // helper installed.
            pc.jdoReplaceStateManager(sm);
        }
    }

    /**
     * replaceFields for the object of the given state manager.
     */
    public void replaceFields(ExtendedStateManager sm, int[] slots) {
        // The object of sm is the one whose fields are replaced, and sm is restored afterwards.
        replaceFields(sm.getPersistenceCapable(), sm, slots);
    }

    // The calls below are forwarded to the delegee, except replacingStateManager, which always
    // lets the object go.

    public byte replacingFlags(PersistenceCapable pc) {
        // Forwarded to the object's own state manager, so replaceFields normally leaves the object
        // with the flags that sm decides.
        return delegee.replacingFlags(pc);
    }

    public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
        // Always accepts the requested manager, which is what lets the finally blocks above hand
        // the object back to its own state manager.
        return sm;
    }

    public boolean isDirty(PersistenceCapable pc) {
        // The state queries from here on answer for the delegee, so the object sees the same state
        // while the helper is installed.
        return delegee.isDirty(pc);
    }

    public boolean isTransactional(PersistenceCapable pc) {
        return delegee.isTransactional(pc);
    }

    public boolean isPersistent(PersistenceCapable pc) {
        return delegee.isPersistent(pc);
    }

    public boolean isNew(PersistenceCapable pc) {
        return delegee.isNew(pc);
    }

    public boolean isDeleted(PersistenceCapable pc) {
        return delegee.isDeleted(pc);
    }

    public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
        return delegee.getPersistenceManager(pc);
    }

    public void makeDirty(PersistenceCapable pc, String fieldName) {
        delegee.makeDirty(pc, fieldName);
    }

    public Object getObjectId(PersistenceCapable pc) {
        return delegee.getObjectId(pc);
    }

    public Object getTransactionalObjectId(PersistenceCapable pc) {
        return delegee.getTransactionalObjectId(pc);
    }

    public Object getVersion(PersistenceCapable pc) {
        return delegee.getVersion(pc);
    }

    public boolean isLoaded(PersistenceCapable pc, int field) {
        return delegee.isLoaded(pc, field);
    }

    public void preSerialize(PersistenceCapable pc) {
        delegee.preSerialize(pc);
    }

    public boolean getBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
        // Mediated field reads made by the object while the helper is installed are answered by
        // the delegee.
        return delegee.getBooleanField(pc, field, currentValue);
    }

    public char getCharField(PersistenceCapable pc, int field, char currentValue) {
        return delegee.getCharField(pc, field, currentValue);
    }

    public byte getByteField(PersistenceCapable pc, int field, byte currentValue) {
        return delegee.getByteField(pc, field, currentValue);
    }

    public short getShortField(PersistenceCapable pc, int field, short currentValue) {
        return delegee.getShortField(pc, field, currentValue);
    }

    public int getIntField(PersistenceCapable pc, int field, int currentValue) {
        return delegee.getIntField(pc, field, currentValue);
    }

    public long getLongField(PersistenceCapable pc, int field, long currentValue) {
        return delegee.getLongField(pc, field, currentValue);
    }

    public float getFloatField(PersistenceCapable pc, int field, float currentValue) {
        return delegee.getFloatField(pc, field, currentValue);
    }

    public double getDoubleField(PersistenceCapable pc, int field, double currentValue) {
        return delegee.getDoubleField(pc, field, currentValue);
    }

    public String getStringField(PersistenceCapable pc, int field, String currentValue) {
        return delegee.getStringField(pc, field, currentValue);
    }

    public Object getObjectField(PersistenceCapable pc, int field, Object currentValue) {
        return delegee.getObjectField(pc, field, currentValue);
    }

    public void setBooleanField(PersistenceCapable pc, int field, boolean currentValue, boolean newValue) {
        // Mediated field writes made while the helper is installed go to the delegee, which
        // handles them as it would without the helper.
        delegee.setBooleanField(pc, field, currentValue, newValue);
    }

    public void setCharField(PersistenceCapable pc, int field, char currentValue, char newValue) {
        delegee.setCharField(pc, field, currentValue, newValue);
    }

    public void setByteField(PersistenceCapable pc, int field, byte currentValue, byte newValue) {
        delegee.setByteField(pc, field, currentValue, newValue);
    }

    public void setShortField(PersistenceCapable pc, int field, short currentValue, short newValue) {
        delegee.setShortField(pc, field, currentValue, newValue);
    }

    public void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue) {
        delegee.setIntField(pc, field, currentValue, newValue);
    }

    public void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue) {
        delegee.setLongField(pc, field, currentValue, newValue);
    }

    public void setFloatField(PersistenceCapable pc, int field, float currentValue, float newValue) {
        delegee.setFloatField(pc, field, currentValue, newValue);
    }

    public void setDoubleField(PersistenceCapable pc, int field, double currentValue, double newValue) {
        delegee.setDoubleField(pc, field, currentValue, newValue);
    }

    public void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue) {
        delegee.setStringField(pc, field, currentValue, newValue);
    }

    public void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue) {
        delegee.setObjectField(pc, field, currentValue, newValue);
    }

    public void providedBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
        // The default passes a provided value straight on to the delegee; a subclass that
        // overrides only some field types still sends the other types there.
        delegee.providedBooleanField(pc, field, currentValue);
    }

    public void providedCharField(PersistenceCapable pc, int field, char currentValue) {
        delegee.providedCharField(pc, field, currentValue);
    }

    public void providedByteField(PersistenceCapable pc, int field, byte currentValue) {
        delegee.providedByteField(pc, field, currentValue);
    }

    public void providedShortField(PersistenceCapable pc, int field, short currentValue) {
        delegee.providedShortField(pc, field, currentValue);
    }

    public void providedIntField(PersistenceCapable pc, int field, int currentValue) {
        delegee.providedIntField(pc, field, currentValue);
    }

    public void providedLongField(PersistenceCapable pc, int field, long currentValue) {
        delegee.providedLongField(pc, field, currentValue);
    }

    public void providedFloatField(PersistenceCapable pc, int field, float currentValue) {
        delegee.providedFloatField(pc, field, currentValue);
    }

    public void providedDoubleField(PersistenceCapable pc, int field, double currentValue) {
        delegee.providedDoubleField(pc, field, currentValue);
    }

    public void providedStringField(PersistenceCapable pc, int field, String currentValue) {
        delegee.providedStringField(pc, field, currentValue);
    }

    public void providedObjectField(PersistenceCapable pc, int field, Object currentValue) {
        delegee.providedObjectField(pc, field, currentValue);
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int field) {
        // The default takes the new value from the delegee. A subclass that overrides all ten
        // replacing methods, as the clearing helper does with fixed values, never reaches this
        // path during replaceFields.
        return delegee.replacingBooleanField(pc, field);
    }

    public char replacingCharField(PersistenceCapable pc, int field) {
        return delegee.replacingCharField(pc, field);
    }

    public byte replacingByteField(PersistenceCapable pc, int field) {
        return delegee.replacingByteField(pc, field);
    }

    public short replacingShortField(PersistenceCapable pc, int field) {
        return delegee.replacingShortField(pc, field);
    }

    public int replacingIntField(PersistenceCapable pc, int field) {
        return delegee.replacingIntField(pc, field);
    }

    public long replacingLongField(PersistenceCapable pc, int field) {
        return delegee.replacingLongField(pc, field);
    }

    public float replacingFloatField(PersistenceCapable pc, int field) {
        return delegee.replacingFloatField(pc, field);
    }

    public double replacingDoubleField(PersistenceCapable pc, int field) {
        return delegee.replacingDoubleField(pc, field);
    }

    public String replacingStringField(PersistenceCapable pc, int field) {
        return delegee.replacingStringField(pc, field);
    }

    public Object replacingObjectField(PersistenceCapable pc, int field) {
        return delegee.replacingObjectField(pc, field);
    }

    public Object[] replacingDetachedState(Detachable pc, Object[] state) {
        // Detached state is always handled by the delegee; no helper in this package replaces it.
        return delegee.replacingDetachedState(pc, state);
    }
}
