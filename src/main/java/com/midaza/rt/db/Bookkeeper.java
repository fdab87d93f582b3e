package com.midaza.rt.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * Keeps track of what a transaction changed, level by level, and writes it. LocalTransaction
 * makes one at the outermost begin; its level count is the level of the transaction.
 * <p>
 * Each level has a transaction section (for the snapshots), the state managers that were marked
 * in it (inserted, provisionally inserted, updated, deleted or replaced) and the names bound or
 * unbound in it. The outermost commit and a flush make the marked objects pending through
 * LocalPersistenceManager.makePending, which calls back insertPendingNew, updatePending and
 * deletePending; those write the object with the class's ObjectWriter, or delete it, and keep the
 * indexes up to date with the keys of the class's KeyExtractor. Then the names are written and
 * the pending objects are flushed. After the backend committed, completeCommit moves each object
 * to its state after the transaction; abort rolls the level back.
 * <p>
 * The index keys that an object has in the database are kept from the moment it is marked
 * (while it still holds its stored values) or written, so that an update or delete can remove
 * them.
 */
public class Bookkeeper implements JDOPersistenceStates, TransactionFlags {

    /** A pending name whose binding is removed. */
    private static final Object UNBOUND = new Object();

    private final LocalTransaction txn;
    private final LocalPersistenceManager pm;
    /** The open levels, outermost first. */
    private final ArrayList levels = new ArrayList();
    /** The level that prepareCommit closed, until completeCommit or completeCheckpoint ends it. */
    private Level finishing;
    /** The objects a checkpoint left unfinished, for the level that begin opens next. */
    private ArrayList carried;
    /** The index keys in the database, by state manager. */
    private final IdentityHashMap dbKeys = new IdentityHashMap();
    private boolean flushed;
    private boolean failed;
    /** The objects made pending, for the autoFlush rate. */
    private int pendingCount;

    /**
     * One nesting level.
     */
    private static final class Level {
        final TransactionSection section;
        /** The state managers marked in this level, in the order they were marked. */
        final LinkedHashSet touched = new LinkedHashSet();
        /** Name to Binding, or to UNBOUND. */
        final LinkedHashMap names = new LinkedHashMap();

        Level(int level) {
            section = new TransactionSection(level);
        }
    }

    /**
     * A pending name binding.
     */
    private static final class Binding {
        final Object object;

        Binding(Object object) {
            this.object = object;
        }
    }

    public Bookkeeper(LocalTransaction txn) {
        this.txn = txn;
        this.pm = txn.getLocalPersistenceManager();
    }

    // ----------------------------------------------------------------- levels

    public int getLevel() {
        return levels.size();
    }

    private Level top() {
        return (Level) levels.get(levels.size() - 1);
    }

    /**
     * The section of the level being finished, or else of the innermost open level; null when no
     * level is open.
     */
    TransactionSection currentSection() {
        if (finishing != null)
            return finishing.section;
        return levels.isEmpty() ? null : top().section;
    }

    /**
     * Opens a level. A nested level makes the objects of the outer levels enter it; the first
     * level after a checkpoint takes over the objects the checkpoint left unfinished.
     */
    public void begin() {
        Level level = new Level(levels.size() + 1);
        if (!levels.isEmpty()) {
            for (int i = 0; i < levels.size(); i++) {
                Object[] sms = ((Level) levels.get(i)).touched.toArray();
                for (int j = 0; j < sms.length; j++)
                    pm.enterNewNestingLevel((LocalStateManager) sms[j]);
            }
        }
        else if (carried != null) {
            level.touched.addAll(carried);
            carried = null;
        }
        levels.add(level);
    }

    /**
     * Rolls the innermost level back and closes it.
     */
    public void abort() {
        Level level = top();
        boolean nested = levels.size() > 1;
        try {
            Object[] sms = level.touched.toArray();
            for (int i = 0; i < sms.length; i++) {
                LocalStateManager sm = (LocalStateManager) sms[i];
                if (nested)
                    pm.rollbackNestingLevel(sm);
                else
                    pm.rollbackTransaction(sm);
            }
        }
        finally {
            levels.remove(levels.size() - 1);
            level.section.end();
            if (!nested)
                reset();
        }
    }

    /**
     * Closes the innermost level for a commit or checkpoint. The outermost level writes
     * everything first. The level is closed even when writing fails.
     */
    public void prepareCommit() {
        checkOk();
        Level level = top();
        try {
            if (levels.size() == 1)
                write(true);
        }
        finally {
            levels.remove(levels.size() - 1);
            finishing = level;
        }
    }

    /**
     * Ends the level that prepareCommit closed. After a nested commit its objects, snapshots and
     * names go to the enclosing level. After the outermost commit each object moves to its
     * state after the transaction. When the commit failed, the level is rolled back.
     */
    public void completeCommit(boolean ok) {
        Level level = finishing;
        if (level == null)
            return;
        boolean nested = !levels.isEmpty();
        try {
            Object[] sms = level.touched.toArray();
            if (ok && nested) {
                Level parent = top();
                for (int i = 0; i < sms.length; i++) {
                    LocalStateManager sm = (LocalStateManager) sms[i];
                    sm.adoptSnapshot(level.section, parent.section);
                    parent.touched.add(sm);
                }
                parent.names.putAll(level.names);
            }
            else {
                for (int i = 0; i < sms.length; i++) {
                    LocalStateManager sm = (LocalStateManager) sms[i];
                    if (!ok && nested)
                        pm.rollbackNestingLevel(sm);
                    else if (!ok)
                        pm.rollbackTransaction(sm);
                    else {
                        updateCache(sm);
                        pm.commitTransaction(sm);
                    }
                }
            }
        }
        finally {
            finishing = null;
            level.section.end();
            if (!nested)
                reset();
        }
    }

    /**
     * Ends the level that a checkpoint's prepareCommit closed: each object moves to its state
     * after the checkpoint, and those still unfinished are kept for the next level. When the
     * checkpoint failed, the level is rolled back.
     */
    public void completeCheckpoint(boolean ok) {
        Level level = finishing;
        if (level == null)
            return;
        try {
            Object[] sms = level.touched.toArray();
            ArrayList kept = new ArrayList();
            for (int i = 0; i < sms.length; i++) {
                LocalStateManager sm = (LocalStateManager) sms[i];
                if (ok) {
                    updateCache(sm);
                    pm.checkpointTransaction(sm);
                    if (!isClean(sm.getState()))
                        kept.add(sm);
                }
                else
                    pm.rollbackTransaction(sm);
            }
            if (ok)
                carried = kept;
        }
        finally {
            finishing = null;
            level.section.end();
            reset();
        }
    }

    private void reset() {
        dbKeys.clear();
        flushed = false;
        failed = false;
        pendingCount = 0;
    }

    // ----------------------------------------------------------------- flush

    /**
     * Throws when a flush of this transaction failed; it can then only be rolled back.
     */
    public void checkOk() {
        if (failed)
            throw pm.bindingSupport().runtime(
                  "a flush failed in " + txn + "; the transaction must be rolled back");
    }

    /**
     * Writes everything marked so far; the objects stay in the transaction.
     */
    public void flush() {
        write(false);
    }

    /**
     * Finishes the objects that flush wrote.
     */
    public void completeFlush() {
        Object[] sms = top().touched.toArray();
        for (int i = 0; i < sms.length; i++) {
            LocalStateManager sm = (LocalStateManager) sms[i];
            if (isFlushedState(sm.getState()))
                pm.flushTransaction(sm);
        }
        flushed = true;
    }

    public void flushFailed() {
        failed = true;
    }

    /**
     * Whether everything marked has been flushed.
     */
    public boolean isFlushed() {
        return flushed;
    }

    // ----------------------------------------------------------------- writing

    /**
     * Writes the marked objects of the outermost level and then its names, and flushes the
     * pending objects. A commit writes only objects that are really persistent: provisional ones
     * become persistent when a written object references them, and those still provisional are
     * then undone, or deleted if an earlier flush wrote them. A flush writes provisional objects
     * as well.
     */
    private void write(boolean commit) {
        makeAllPending(commit);
        if (commit) {
            confirmProvisional();
            makeAllPending(commit);
            Object[] sms = top().touched.toArray();
            for (int i = 0; i < sms.length; i++) {
                LocalStateManager sm = (LocalStateManager) sms[i];
                short state = sm.getState();
                if (state == PERSISTENT_NEW_PENDING || state == PERSISTENT_NEW_DELETED
                    || (state >= PROVISIONAL_NEW && state <= PROVISIONAL_NEW_TRACKED)) {
                    try {
                        pm.flushOrUndoProvisional(sm);
                    }
                    catch (ConstraintViolation v) {
                        throw pm.bindingSupport().runtime("ConstraintViolation in preDelete",
                                                          v.getReason());
                    }
                }
            }
            makeAllPending(commit);
        }
        writeNames();
        boolean toDB = (txn.getFlags() & CHECKPOINTING) != 0;
        boolean doLock = toDB && (txn.getFlags() & DOWNGRADE_LOCKS_ON_CHECKPOINT) != 0;
        Object[] sms = top().touched.toArray();
        for (int i = 0; i < sms.length; i++) {
            LocalStateManager sm = (LocalStateManager) sms[i];
            if (isPendingState(sm.getState()))
                pm.makeFlushed(sm, toDB, doLock);
        }
    }

    /**
     * Makes the provisional objects that objects written by an earlier flush reference really
     * persistent, since these objects are not written again. A confirmed object that was flushed
     * itself is walked in turn; the others are written by the next makeAllPending.
     */
    private void confirmProvisional() {
        Object[] sms = top().touched.toArray();
        InsertedObjectsCollector confirmer = null;
        for (int i = 0; i < sms.length; i++) {
            LocalStateManager sm = (LocalStateManager) sms[i];
            short state = sm.getState();
            if (state == PERSISTENT_NEW_FLUSHED || state == PERSISTENT_DIRTY_FLUSHED
                || state == PERSISTENT_NEW_WRITTEN_DIRTY_FLUSHED) {
                if (confirmer == null) {
                    confirmer = new InsertedObjectsCollector(pm, true) {
                        protected boolean visitFCO(PersistenceCapable pc) {
                            LocalStateManager found = pm.getStateManagerForFCO(pc);
                            if (found == null || found.getLocalPersistenceManager() != pm)
                                return false;
                            short s = found.getState();
                            if (s < PROVISIONAL_NEW || s > PROVISIONAL_NEW_TRACKED)
                                return false;
                            pm.makePersistent(found, false);
                            return s == PROVISIONAL_NEW_FLUSHED;
                        }
                    };
                }
                confirmer.collect(sm);
            }
        }
    }

    /**
     * Makes every marked object pending, which writes it, until writing marks no more objects.
     */
    private void makeAllPending(boolean commit) {
        boolean again = true;
        while (again) {
            again = false;
            Object[] sms = top().touched.toArray();
            for (int i = 0; i < sms.length; i++) {
                LocalStateManager sm = (LocalStateManager) sms[i];
                if (needsWrite(sm.getState(), commit)) {
                    try {
                        pm.makePending(sm);
                    }
                    catch (ConstraintViolation v) {
                        throw pm.bindingSupport().runtime("ConstraintViolation in preStore",
                                                          v.getReason());
                    }
                    again = true;
                }
            }
        }
    }

    /**
     * Writes the pending names: a name that is in the database is unbound first.
     */
    private void writeNames() {
        Level level = top();
        for (Iterator it = level.names.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            if (txn._lookup(name) != null)
                txn._unbind(name);
            if (e.getValue() != UNBOUND)
                txn._bind((PersistenceCapable) ((Binding) e.getValue()).object, name);
        }
        level.names.clear();
    }

    /**
     * Called by makePending for each object before it becomes pending; every autoFlush objects
     * the transaction may flush its backend.
     */
    void handlePending(LocalStateManager sm) {
        int autoFlush = txn.getAutoFlush();
        pendingCount++;
        if (autoFlush > 0 && pendingCount % autoFlush == 0)
            txn.doAutoFlush();
    }

    /**
     * Inserts a new object that became pending.
     */
    void insertPendingNew(LocalStateManager sm) {
        writeObject(sm, true);
    }

    /**
     * Updates a changed object that became pending.
     */
    void updatePending(LocalStateManager sm) {
        writeObject(sm, false);
    }

    /**
     * Deletes a deleted object that became pending, and its index keys.
     */
    void deletePending(LocalStateManager sm) {
        Object keys = dbKeys.remove(sm);
        if (keys != null)
            txn._updateIndexes(sm, keys, null);
        txn._delete(sm);
    }

    private void writeObject(LocalStateManager sm, boolean insert) {
        ClassManager cm = pm.getClassManager();
        int classId = sm.getClassId();
        ObjectWriter writer = cm.getObjectWriter(classId);
        try {
            if (insert)
                writer.insert(sm);
            else
                writer.update(sm);
        }
        finally {
            cm.ungetObjectWriter(writer);
        }
        Object keys = extractKeys(sm, false);
        Object oldKeys = insert ? null : dbKeys.get(sm);
        if (keys != null || oldKeys != null)
            txn._updateIndexes(sm, oldKeys, keys);
        dbKeys.put(sm, keys);
    }

    /**
     * Extracts the index keys of an object, reading its stored values first if fill is set;
     * null when its class has no indexes (no key extractor).
     */
    private Object extractKeys(LocalStateManager sm, boolean fill) {
        ClassManager cm = pm.getClassManager();
        int classId = sm.getClassId();
        KeyExtractor extractor = cm.getKeyExtractor(classId);
        if (extractor == null)
            return null;
        if (fill) {
            ObjectReader reader = cm.getObjectReader(classId);
            try {
                reader.fill(sm, sm.getPersistenceCapable());
            }
            finally {
                cm.ungetObjectReader(reader);
            }
        }
        return extractor.extract(sm);
    }

    /**
     * Keeps the index keys of a stored object that is about to change, unless they are kept
     * already. An object deleted while hollow (13) is read for them.
     */
    private void keepDatabaseKeys(LocalStateManager sm) {
        short state = sm.getState();
        if (dbKeys.containsKey(sm) || LocalStateManager.isNewState(state))
            return;
        dbKeys.put(sm, extractKeys(sm, state == PERSISTENT_DELETED));
    }

    // ----------------------------------------------------------------- marking

    private void touch(LocalStateManager sm) {
        top().touched.add(sm);
        flushed = false;
    }

    void markForInsert(LocalStateManager sm) {
        touch(sm);
    }

    void markForProvisionalInsert(LocalStateManager sm) {
        touch(sm);
    }

    void markForUpdate(LocalStateManager sm) {
        touch(sm);
        keepDatabaseKeys(sm);
    }

    void markForDelete(LocalStateManager sm) {
        touch(sm);
        keepDatabaseKeys(sm);
    }

    /**
     * Marks newSm, which takes over the id of oldSm, for update. The stored index keys are those
     * of the old object, which is dropped from the transaction.
     */
    void markForReplace(LocalStateManager oldSm, LocalStateManager newSm) {
        for (int i = 0; i < levels.size(); i++)
            ((Level) levels.get(i)).touched.remove(oldSm);
        Object keys = dbKeys.remove(oldSm);
        if (keys == null)
            keys = extractKeys(oldSm, false);
        dbKeys.put(newSm, keys);
        touch(newSm);
    }

    // ----------------------------------------------------------------- names

    /**
     * The pending binding of a name, innermost level first: a Binding, UNBOUND, or null when no
     * level has one.
     */
    private Object pendingName(String name) {
        for (int i = levels.size() - 1; i >= 0; i--) {
            Object v = ((Level) levels.get(i)).names.get(name);
            if (v != null)
                return v;
        }
        return null;
    }

    /**
     * Binds a name to an object (which may be null) at commit.
     */
    public void bind(Object obj, String name) {
        Object v = pendingName(name);
        boolean taken = (v == null) ? txn._lookup(name) != null : v != UNBOUND;
        if (taken)
            throw pm.bindingSupport().objectNameNotUnique(name);
        top().names.put(name, new Binding(obj));
        flushed = false;
    }

    /**
     * Removes the binding of a name at commit.
     */
    public void unbind(String name) {
        Object v = pendingName(name);
        boolean bound = (v == null) ? txn._lookup(name) != null : v != UNBOUND;
        if (!bound)
            throw pm.bindingSupport().objectNameNotFound(name);
        top().names.put(name, UNBOUND);
        flushed = false;
    }

    /**
     * Returns the object bound to a name, taking the pending bindings into account.
     */
    public Object lookup(String name) {
        Object v = pendingName(name);
        if (v == UNBOUND)
            throw pm.bindingSupport().objectNameNotFound(name);
        if (v != null)
            return ((Binding) v).object;
        Identifiable id = txn._lookup(name);
        if (id == null)
            throw pm.bindingSupport().objectNameNotFound(name);
        return pm.retrieve(id);
    }

    /**
     * The names bound in the database, with the pending bindings applied.
     */
    public Iterator getObjectNames() {
        LinkedHashSet names = new LinkedHashSet();
        String[] stored = txn._getObjectNames();
        if (stored != null)
            names.addAll(Arrays.asList(stored));
        for (int i = 0; i < levels.size(); i++) {
            Level level = (Level) levels.get(i);
            for (Iterator it = level.names.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() == UNBOUND)
                    names.remove(e.getKey());
                else
                    names.add(e.getKey());
            }
        }
        return names.iterator();
    }

    // ----------------------------------------------------------------- queries

    /**
     * Whether nothing has been marked and no name is pending.
     */
    public boolean isEmpty() {
        for (int i = 0; i < levels.size(); i++) {
            Level level = (Level) levels.get(i);
            if (!level.touched.isEmpty() || !level.names.isEmpty())
                return false;
        }
        return true;
    }

    public int deletedObjects() {
        return select(DELETED_OBJECTS).size();
    }

    public int modifiedObjects() {
        return select(MODIFIED_OBJECTS).size();
    }

    public Iterator getDeletedObjects() {
        return select(DELETED_OBJECTS).iterator();
    }

    public Iterator getInsertedObjects() {
        return select(INSERTED_OBJECTS).iterator();
    }

    public Iterator getModifiedObjects() {
        return select(MODIFIED_OBJECTS).iterator();
    }

    /**
     * The objects of the transaction that are not clean.
     */
    public Iterator getNotCleanObjects() {
        return select(NOT_CLEAN_OBJECTS).iterator();
    }

    private static final int INSERTED_OBJECTS = 0;
    private static final int MODIFIED_OBJECTS = 1;
    private static final int DELETED_OBJECTS = 2;
    private static final int NOT_CLEAN_OBJECTS = 3;

    /**
     * The objects of all levels whose state is of the given kind.
     */
    private ArrayList select(int kind) {
        LinkedHashSet sms = new LinkedHashSet();
        for (int i = 0; i < levels.size(); i++)
            sms.addAll(((Level) levels.get(i)).touched);
        ArrayList result = new ArrayList();
        for (Iterator it = sms.iterator(); it.hasNext();) {
            LocalStateManager sm = (LocalStateManager) it.next();
            short s = sm.getState();
            boolean match;
            switch (kind) {
            case INSERTED_OBJECTS:
                match = LocalStateManager.isNewState(s) && !isDeletedState(s);
                break;
            case MODIFIED_OBJECTS:
                match = s >= PERSISTENT_DIRTY && s <= PERSISTENT_DIRTY_TRACKED;
                break;
            case DELETED_OBJECTS:
                match = isDeletedState(s);
                break;
            default:
                match = !isClean(s);
                break;
            }
            if (match)
                result.add(sm.getPersistenceCapable());
        }
        return result;
    }

    // ----------------------------------------------------------------- states

    /**
     * Whether an object in this state has to be written: it is marked but not yet pending. A
     * commit leaves provisional objects alone.
     */
    private static boolean needsWrite(short state, boolean commit) {
        switch (state) {
        case PERSISTENT_NEW:
        case PERSISTENT_NEW_TRACKED:
        case PERSISTENT_DIRTY:
        case PERSISTENT_DIRTY_TRACKED:
        case PERSISTENT_DELETED:
        case PERSISTENT_DELETED_LOADED:
        case PERSISTENT_NEW_WRITTEN_DELETED:
        case PERSISTENT_NEW_WRITTEN_DIRTY:
        case PERSISTENT_NEW_WRITTEN_DIRTY_TRACKED:
            return true;
        case PROVISIONAL_NEW:
        case PROVISIONAL_NEW_TRACKED:
            return !commit;
        default:
            return false;
        }
    }

    private static boolean isPendingState(short state) {
        switch (state) {
        case PERSISTENT_NEW_PENDING:
        case PROVISIONAL_NEW_PENDING:
        case PERSISTENT_DIRTY_PENDING:
        case PERSISTENT_DELETED_PENDING:
        case PERSISTENT_NEW_DELETED_PENDING:
        case PERSISTENT_NEW_WRITTEN_DELETED_PENDING:
        case PERSISTENT_NEW_WRITTEN_DIRTY_PENDING:
            return true;
        default:
            return false;
        }
    }

    private static boolean isFlushedState(short state) {
        switch (state) {
        case PERSISTENT_NEW_FLUSHED:
        case PROVISIONAL_NEW_FLUSHED:
        case PERSISTENT_DIRTY_FLUSHED:
        case PERSISTENT_DELETED_FLUSHED:
        case PERSISTENT_NEW_DELETED_FLUSHED:
        case PERSISTENT_NEW_WRITTEN_DELETED_FLUSHED:
        case PERSISTENT_NEW_WRITTEN_DIRTY_FLUSHED:
            return true;
        default:
            return false;
        }
    }

    private static boolean isDeletedState(short state) {
        return (state >= PERSISTENT_DELETED && state <= PERSISTENT_NEW_DELETED_FLUSHED)
               || (state >= PERSISTENT_NEW_WRITTEN_DELETED
                   && state <= PERSISTENT_NEW_WRITTEN_DELETED_FLUSHED);
    }

    /**
     * Whether an object in this state has nothing left to do in the transaction.
     */
    private static boolean isClean(short state) {
        return state == TRANSIENT || (state >= HOLLOW && state <= TRANSIENT_CLEAN);
    }

    /**
     * Writes the committed state of a written object to the database cache, or removes a deleted
     * object from it.
     */
    private void updateCache(LocalStateManager sm) {
        switch (sm.getState()) {
        case PERSISTENT_NEW_FLUSHED:
        case PERSISTENT_DIRTY_FLUSHED:
        case PERSISTENT_NEW_WRITTEN_DIRTY_FLUSHED:
            pm.cacheWrite(sm);
            break;
        case PERSISTENT_DELETED_FLUSHED:
        case PERSISTENT_NEW_WRITTEN_DELETED_FLUSHED:
            pm.cacheDelete(sm);
            break;
        default:
            break;
        }
    }
}
