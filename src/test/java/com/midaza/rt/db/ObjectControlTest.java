/*
 * Checks the calls an application makes on single objects, along with the transaction's
 * Synchronization callback and its lists of changes. The setup stores ann, aged 31, and bob, aged
 * 40. The helper state reads a state manager's state code, and StateTransitionTest imports it as
 * well. The first case runs one transaction through refresh, evict, retrieve and the transactional
 * and transient calls. The second case compares the modified, inserted, deleted and not-clean
 * lists and records the callbacks for a commit and a rollback.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.PersistenceCapable;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * What an application does with the objects of a transaction: evict, refresh, retrieve and
 * make them transient, transactional or not; a JTA callback and the lists of the changes.
 */
public class ObjectControlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PersistenceManagerFactory pmf;
    private PersistenceManager pm;
    private LocalTransaction tx;

    @Before
    public void storeTwo() {
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "control.ndb"));
        pm = pmf.getPersistenceManager();
        tx = (LocalTransaction) pm.currentTransaction();
        tx.begin();
        pm.makePersistent(new Person("ann", 31));
        pm.makePersistent(new Person("bob", 40));
        tx.commit();
    }

    @After
    public void close() {
        pmf.close();
    }

    /**
     * Returns the raw state code of the object's state manager, which is compared against the
     * JDOPersistenceStates constants.
     */
    static short state(PersistenceManager pm, Object pc) {
        return ((LocalPersistenceManager) pm).getStateManager((PersistenceCapable) pc).getState();
    }

    @Test
    public void evictRefreshRetrieveAndTransactionality() {
        tx.begin();
        Person ann = TransactionTest.find(pm, "ann");
        ann.setAge(50);
        // Refresh drops the unsaved age of 50 and reloads 31, so ann is no longer dirty.
        pm.refresh(ann);
        assertEquals("refresh reads the stored values", 31, ann.getAge());
        assertFalse(JDOHelper.isDirty(ann));
        // Evict leaves ann hollow, and retrieve loads it back to persistent-clean.
        pm.evict(ann);
        assertEquals(JDOPersistenceStates.HOLLOW, state(pm, ann));
        pm.retrieve(ann);
        assertEquals(JDOPersistenceStates.PERSISTENT_CLEAN, state(pm, ann));
        pm.makeNontransactional(ann);
        assertFalse(JDOHelper.isTransactional(ann));
        assertTrue(JDOHelper.isPersistent(ann));

        Person temp = new Person("temp", 1);
        // A transient object made transactional stays non-persistent but is tracked, so a change
        // marks it dirty. At commit it returns to transient-clean.
        pm.makeTransactional(temp);
        assertTrue(JDOHelper.isTransactional(temp));
        assertFalse(JDOHelper.isPersistent(temp));
        temp.setAge(2);
        assertTrue(JDOHelper.isDirty(temp));

        Person bob = TransactionTest.find(pm, "bob");
        // The stored bob is detached: it loses its id and persistence, but the store keeps it with
        // age 40.
        pm.makeTransient(bob);
        assertFalse(JDOHelper.isPersistent(bob));
        assertNull(pm.getObjectId(bob));
        tx.commit();
        assertEquals(JDOPersistenceStates.TRANSIENT_CLEAN, state(pm, temp));

        tx.begin();
        assertEquals("bob stays stored", 40, TransactionTest.find(pm, "bob").getAge());
        // A fresh lookup returns a new instance, not the detached bob.
        assertNotSame(bob, TransactionTest.find(pm, "bob"));
        tx.commit();
    }

    /**
     * Deleted objects are listed as "deleted" instead of being asked for their name.
     */
    static List names(Iterator i) {
        List result = new ArrayList();
        while (i.hasNext()) {
            Object o = i.next();
            result.add(JDOHelper.isDeleted(o) ? "deleted" : ((Person) o).getName());
        }
        return result;
    }

    @Test
    public void synchronizationAndTheListsOfChanges() {
        final List events = new ArrayList();
        Synchronization sync = new Synchronization() {
            public void beforeCompletion() {
                events.add("before");
            }

            public void afterCompletion(int status) {
                events.add(status == Status.STATUS_COMMITTED ? "committed" : "rolled back");
            }
        };
        tx.begin();
        tx.setSynchronization(sync);
        TransactionTest.find(pm, "ann").setAge(60);
        pm.makePersistent(new Person("cy", 1));
        pm.deletePersistent(TransactionTest.find(pm, "bob"));
        assertEquals(List.of("ann"), names(tx.getModifiedObjects()));
        assertEquals(List.of("cy"), names(tx.getInsertedObjects()));
        assertEquals(List.of("deleted"), names(tx.getDeletedObjects()));
        // ann, cy and the deleted bob each appear in one of the three lists, and all three count
        // as not clean.
        assertEquals(3, names(tx.getNotCleanObjects()).size());
        tx.commit();
        assertEquals(List.of("before", "committed"), events);

        tx.begin();
        // The callback is set again for the new transaction. On rollback, only afterCompletion
        // adds an entry, so no second "before" appears.
        tx.setSynchronization(sync);
        tx.rollback();
        assertEquals(List.of("before", "committed", "rolled back"), events);
    }
}
