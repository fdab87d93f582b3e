package com.midaza.rt.db;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The state manager of one managed object. It keeps the object's state (see
 * JDOPersistenceStates), its lock bits and its snapshots, and it is the internal object id of the
 * object as well: a Referencable with lval, hval and class id.
 * <p>
 * The state changes themselves are made by the LocalPersistenceManager. This class only routes
 * the object's callbacks there: a field read loads the object through read when the field is not
 * loaded, a field write goes through writeFieldInTransaction or writeFieldOutsideTransaction
 * before the value is stored, and getPersistenceManager answers the manager's lookup with
 * hereIsStateManager. A managed object (any state but transient) gets the flags LOAD_REQUIRED, so
 * that all of its field accesses come here; a transient one gets READ_WRITE_OK.
 */
public abstract class LocalStateManager
    implements StateManager, ExtendedStateManager, Referencable, JDOPersistenceStates
{
    /** States in which the object is persistent, by state number. */
    private static final boolean[] PERSISTENT = states(new int[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        26, 27, 28, 29, 30, 31, 32 });
    /** States in which the object is transactional. */
    private static final boolean[] TRANSACTIONAL = states(new int[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 21,
        23, 24, 25, 26, 27, 28, 29, 30, 31, 32 });
    /** States in which the object is dirty. */
    private static final boolean[] DIRTY = states(new int[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        24, 25, 26, 27, 28, 29, 30, 31, 32 });
    /** States in which the object was made persistent in this transaction. */
    private static final boolean[] NEW = states(new int[] {
        1, 2, 3, 4, 5, 6, 7, 8, 17, 18, 19, 26, 27, 28, 29, 30, 31, 32 });
    /** States in which the object is deleted. */
    private static final boolean[] DELETED = states(new int[] {
        13, 14, 15, 16, 17, 18, 19, 26, 27, 28 });
    /**
     * States in which the values of the object are there to read. Hollow, deleted and unusable
     * objects are not; a read of them goes to the persistence manager, which loads the object or
     * refuses the read. State 22 is decided in isLoaded.
     */
    private static final boolean[] LOADED = states(new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 21, 23, 24, 25, 29, 30, 31, 32 });

    private final LocalPersistenceManager pm;
    private final PersistenceCapable pc;
    private final int lval;
    private final short hval;
    private final int classId;
    private short state;
    private short locks;
    /** The newest snapshot; older ones are chained behind it. */
    private Restorable snapshot;
    /**
     * Carries one field value between a get or set call and the provided*Field or
     * replacing*Field callback it causes.
     */
    private Object fieldValue;

    /**
     * Creates the state manager, in state transient, and makes it the state manager of pc.
     *
     * @param pm      the persistence manager of the object
     * @param pc      the object
     * @param lval    the low value of the object id
     * @param hval    the high value of the object id
     * @param classId the database class id of the object, 0 when unknown
     */
    protected LocalStateManager(LocalPersistenceManager pm, PersistenceCapable pc, int lval,
                                short hval, int classId) {
        this.pm = pm;
        this.pc = pc;
        this.lval = lval;
        this.hval = hval;
        this.classId = classId;
        pc.jdoReplaceStateManager(this);
    }

    private static boolean[] states(int[] list) {
        boolean[] table = new boolean[34];
        for (int i = 0; i < list.length; i++)
            table[list[i]] = true;
        return table;
    }

    /**
     * Whether the state stands for an object made persistent in the current transaction.
     */
    static boolean isNewState(short state) {
        return state >= 0 && state < NEW.length && NEW[state];
    }

    private static boolean in(boolean[] table, short state) {
        return state >= 0 && state < table.length && table[state];
    }

    // ----------------------------------------------------------------- id

    public int _pt_getBlkId() {
        return 0;
    }

    public int _pt_getClassId() {
        return classId;
    }

    public short _pt_getHVal() {
        return hval;
    }

    public int _pt_getLVal() {
        return lval;
    }

    public int getClassId() {
        return classId;
    }

    public Identifiable getId() {
        return this;
    }

    /**
     * The internal object id of pc, which is this state manager itself.
     */
    public Referencable getInternalObjectId(PersistenceCapable pc) {
        return this;
    }

    public Referencable getRef() {
        return this;
    }

    // ----------------------------------------------------------------- relations

    public LocalPersistenceManager getLocalPersistenceManager() {
        return pm;
    }

    public LocalStateManager getLocalStateManager() {
        return this;
    }

    public PersistenceCapable getPersistenceCapable() {
        return pc;
    }

    /**
     * The transaction of the persistence manager, null before its first use.
     */
    public LocalTransaction getTransaction() {
        return pm.getTransaction();
    }

    /**
     * The seal of a verifiable object, 0 for any other.
     */
    public long getSeal() {
        return (pc instanceof ExtendedPersistenceCapable)
               ? ((ExtendedPersistenceCapable) pc).GetSeal()
               : 0L;
    }

    // ----------------------------------------------------------------- state

    public short getState() {
        return state;
    }

    /**
     * Sets the state and then the flags of the object. An object that enters state 21
     * (persistent clean) is enlisted with the persistence manager's persistent cleans, which the
     * end of the transaction finishes, and one that leaves it is delisted.
     */
    public void setState(short newState) {
        short oldState = state;
        state = newState;
        if (oldState != newState) {
            if (newState == PERSISTENT_CLEAN)
                pm.enlistPersistentClean(this);
            else if (oldState == PERSISTENT_CLEAN)
                pm.delistPersistentClean(this);
        }
        pc.jdoReplaceFlags();
    }

    /**
     * Throws the exception for a use of an object in state 33.
     */
    public void errorUnusable() {
        errorUnusable(null);
    }

    /**
     * Throws the exception for a use of an object in state 33, naming the reason if one is
     * given.
     */
    public void errorUnusable(String reason) {
        throw pm.bindingSupport().unaccessibleObject(
              "object " + LookupObjectId.toString(this) + " is unusable" +
              ((reason == null) ? "" : ", " + reason), pc);
    }

    // ----------------------------------------------------------------- locks

    public void clearLocks() {
        locks = 0;
    }

    public short getLocks() {
        return locks;
    }

    /**
     * Whether every bit of lockType is held.
     */
    public boolean isLocked(short lockType) {
        return (locks & lockType) == lockType;
    }

    public void setLock(short lockType) {
        locks |= lockType;
    }

    public void unsetLock(short lockType) {
        locks &= ~lockType;
    }

    // ----------------------------------------------------------------- snapshots

    /**
     * The section of the transaction level that is running or being finished, or null outside
     * of a transaction.
     */
    private TransactionSection currentSection() {
        LocalTransaction txn = pm.getTransaction();
        Bookkeeper book = (txn == null) ? null : txn.getBookkeeper();
        return (book == null) ? null : book.currentSection();
    }

    /**
     * Saves the values and the state of the object, unless the current section already has a
     * snapshot of it. Snapshots of ended sections are dropped first.
     */
    public void takeSnapshot() {
        takeSnapshot(pc);
    }

    /**
     * Like takeSnapshot(), but the values are taken from another object, whose own state manager
     * is kept. Restoring puts them into this state manager's object.
     */
    public void takeSnapshot(PersistenceCapable source) {
        TransactionSection section = currentSection();
        if (section == null)
            return;
        while (snapshot != null && snapshot.isObsolete())
            snapshot = snapshot.forget();
        if (snapshot != null && snapshot.getTxnSection() == section)
            return;
        LocalStateManager sourceSm = (source == pc) ? this : pm.getStateManager(source);
        snapshot = new Snapshot(this, pc, source, section, snapshot);
        if (sourceSm != this && sourceSm != null)
            source.jdoReplaceStateManager(sourceSm);
    }

    /**
     * Puts back the snapshot of the section being ended and returns true; returns false when the
     * section has none. When the outermost section ends and the snapshot brings back a state of a
     * new object, the values stay restored but false is returned, so that the caller makes the
     * object transient: outside of the transaction it cannot be new any more.
     */
    public boolean restoreSnapshot() {
        TransactionSection section = currentSection();
        if (snapshot == null || section == null || snapshot.getTxnSection() != section)
            return false;
        snapshot = snapshot.restore();
        return !(section.getLevel() == 1 && isNewState(state));
    }

    /**
     * Drops all snapshots.
     */
    public void forgetSnapshot() {
        snapshot = null;
    }

    /**
     * Hands the snapshot of a committed nested section to its parent section, or drops it when
     * the parent section has a snapshot of its own, which is older.
     */
    void adoptSnapshot(TransactionSection child, TransactionSection parent) {
        if (snapshot != null && snapshot.getTxnSection() == child) {
            if (snapshot.hasPredecessorFor(parent))
                snapshot = snapshot.forget();
            else
                snapshot.adopt(parent);
        }
    }

    // ----------------------------------------------------------------- StateManager

    /**
     * Managed objects mediate every field access (LOAD_REQUIRED); transient ones none
     * (READ_WRITE_OK).
     */
    public byte replacingFlags(PersistenceCapable pc) {
        return (state == TRANSIENT) ? PersistenceCapable.READ_WRITE_OK
                                    : PersistenceCapable.LOAD_REQUIRED;
    }

    /**
     * Always lets the object take the new state manager.
     */
    public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
        return sm;
    }

    public boolean isDirty(PersistenceCapable pc) {
        return in(DIRTY, state);
    }

    public boolean isTransactional(PersistenceCapable pc) {
        return in(TRANSACTIONAL, state);
    }

    public boolean isPersistent(PersistenceCapable pc) {
        return in(PERSISTENT, state);
    }

    public boolean isNew(PersistenceCapable pc) {
        return in(NEW, state);
    }

    public boolean isDeleted(PersistenceCapable pc) {
        return in(DELETED, state);
    }

    /**
     * Tells the persistence manager that this is the state manager of pc (the answer to its
     * lookup), then returns it; a transient object has no persistence manager.
     */
    public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
        pm.hereIsStateManager(this, pc);
        return (state == TRANSIENT) ? null : pm;
    }

    /**
     * Marks the object as changed, as a field write does.
     */
    public void makeDirty(PersistenceCapable pc, String fieldName) {
        prepareWrite();
    }

    /**
     * The object id, a LookupReference; a transient object has none.
     */
    public Object getObjectId(PersistenceCapable pc) {
        return (state == TRANSIENT) ? null : new LookupReference(this);
    }

    public Object getTransactionalObjectId(PersistenceCapable pc) {
        return getObjectId(pc);
    }

    /**
     * Objects have no version.
     */
    public Object getVersion(PersistenceCapable pc) {
        return null;
    }

    /**
     * Whether the field can be read without asking the persistence manager. A nontransactional
     * object (22) has to be read again inside an active pessimistic transaction.
     */
    public boolean isLoaded(PersistenceCapable pc, int field) {
        if (state == PERSISTENT_NONTRANSACTIONAL) {
            LocalTransaction txn = pm.getTransaction();
            return txn == null || !txn.isActiveOrFinishing() || txn.getOptimistic();
        }
        return in(LOADED, state);
    }

    /**
     * Loads the object before it is serialized.
     */
    public void preSerialize(PersistenceCapable pc) {
        if (!isLoaded(pc, 0))
            pm.read(this);
    }

    /**
     * Detaching is not supported; the state is returned as it is.
     */
    public Object[] replacingDetachedState(Detachable pc, Object[] detachedState) {
        return detachedState;
    }

    // ----------------------------------------------------------------- field access

    /**
     * Lets the persistence manager load the object, then fetches the value of the field from it.
     */
    private Object readField(PersistenceCapable pc, int field) {
        pm.read(this);
        synchronized (this) {
            fieldValue = null;
            try {
                pc.jdoProvideField(field);
                return fieldValue;
            }
            finally {
                fieldValue = null;
            }
        }
    }

    /**
     * Lets the persistence manager make the state change of a write.
     */
    private void prepareWrite() {
        LocalTransaction txn = pm.getTransaction();
        if (txn != null && txn.isActive())
            pm.writeFieldInTransaction(this);
        else
            pm.writeFieldOutsideTransaction(this);
    }

    /**
     * Makes the state change of a write, then stores the value in the field.
     */
    private void writeField(PersistenceCapable pc, int field, Object value) {
        prepareWrite();
        synchronized (this) {
            fieldValue = value;
            try {
                pc.jdoReplaceField(field);
            }
            finally {
                fieldValue = null;
            }
        }
    }

    public boolean getBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? false : ((Boolean) v).booleanValue();
    }

    public char getCharField(PersistenceCapable pc, int field, char currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? '\0' : ((Character) v).charValue();
    }

    public byte getByteField(PersistenceCapable pc, int field, byte currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? 0 : ((Byte) v).byteValue();
    }

    public short getShortField(PersistenceCapable pc, int field, short currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? 0 : ((Short) v).shortValue();
    }

    public int getIntField(PersistenceCapable pc, int field, int currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? 0 : ((Integer) v).intValue();
    }

    public long getLongField(PersistenceCapable pc, int field, long currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? 0L : ((Long) v).longValue();
    }

    public float getFloatField(PersistenceCapable pc, int field, float currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? 0.0F : ((Float) v).floatValue();
    }

    public double getDoubleField(PersistenceCapable pc, int field, double currentValue) {
        Object v = readField(pc, field);
        return (v == null) ? 0.0D : ((Double) v).doubleValue();
    }

    public String getStringField(PersistenceCapable pc, int field, String currentValue) {
        return (String) readField(pc, field);
    }

    public Object getObjectField(PersistenceCapable pc, int field, Object currentValue) {
        return readField(pc, field);
    }

    public void setBooleanField(PersistenceCapable pc, int field, boolean currentValue, boolean newValue) {
        writeField(pc, field, Boolean.valueOf(newValue));
    }

    public void setCharField(PersistenceCapable pc, int field, char currentValue, char newValue) {
        writeField(pc, field, Character.valueOf(newValue));
    }

    public void setByteField(PersistenceCapable pc, int field, byte currentValue, byte newValue) {
        writeField(pc, field, Byte.valueOf(newValue));
    }

    public void setShortField(PersistenceCapable pc, int field, short currentValue, short newValue) {
        writeField(pc, field, Short.valueOf(newValue));
    }

    public void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue) {
        writeField(pc, field, Integer.valueOf(newValue));
    }

    public void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue) {
        writeField(pc, field, Long.valueOf(newValue));
    }

    public void setFloatField(PersistenceCapable pc, int field, float currentValue, float newValue) {
        writeField(pc, field, Float.valueOf(newValue));
    }

    public void setDoubleField(PersistenceCapable pc, int field, double currentValue, double newValue) {
        writeField(pc, field, Double.valueOf(newValue));
    }

    public void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue) {
        writeField(pc, field, newValue);
    }

    public void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue) {
        writeField(pc, field, newValue);
    }

    // The provided*Field and replacing*Field callbacks carry the value of the single field that
    // readField fetches or writeField stores. Helpers that work on whole objects stand in for
    // this state manager with their own callbacks (see DelegatingStateManager).

    public void providedBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
        fieldValue = Boolean.valueOf(currentValue);
    }

    public void providedCharField(PersistenceCapable pc, int field, char currentValue) {
        fieldValue = Character.valueOf(currentValue);
    }

    public void providedByteField(PersistenceCapable pc, int field, byte currentValue) {
        fieldValue = Byte.valueOf(currentValue);
    }

    public void providedShortField(PersistenceCapable pc, int field, short currentValue) {
        fieldValue = Short.valueOf(currentValue);
    }

    public void providedIntField(PersistenceCapable pc, int field, int currentValue) {
        fieldValue = Integer.valueOf(currentValue);
    }

    public void providedLongField(PersistenceCapable pc, int field, long currentValue) {
        fieldValue = Long.valueOf(currentValue);
    }

    public void providedFloatField(PersistenceCapable pc, int field, float currentValue) {
        fieldValue = Float.valueOf(currentValue);
    }

    public void providedDoubleField(PersistenceCapable pc, int field, double currentValue) {
        fieldValue = Double.valueOf(currentValue);
    }

    public void providedStringField(PersistenceCapable pc, int field, String currentValue) {
        fieldValue = currentValue;
    }

    public void providedObjectField(PersistenceCapable pc, int field, Object currentValue) {
        fieldValue = currentValue;
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? false : ((Boolean) fieldValue).booleanValue();
    }

    public char replacingCharField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? '\0' : ((Character) fieldValue).charValue();
    }

    public byte replacingByteField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? 0 : ((Byte) fieldValue).byteValue();
    }

    public short replacingShortField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? 0 : ((Short) fieldValue).shortValue();
    }

    public int replacingIntField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? 0 : ((Integer) fieldValue).intValue();
    }

    public long replacingLongField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? 0L : ((Long) fieldValue).longValue();
    }

    public float replacingFloatField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? 0.0F : ((Float) fieldValue).floatValue();
    }

    public double replacingDoubleField(PersistenceCapable pc, int field) {
        return (fieldValue == null) ? 0.0D : ((Double) fieldValue).doubleValue();
    }

    public String replacingStringField(PersistenceCapable pc, int field) {
        return (String) fieldValue;
    }

    public Object replacingObjectField(PersistenceCapable pc, int field) {
        return fieldValue;
    }

    /**
     * The text form of the object id, e.g. "(0:0-1234#1001)".
     */
    public String toString() {
        return LookupObjectId.toString(this);
    }
}
