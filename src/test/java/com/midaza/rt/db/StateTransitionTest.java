/*
 * Traces the lifecycle states of objects through plain, nested and checkpointed transactions,
 * reading each state with ObjectControlTest.state. The setup enables nested transactions on the
 * factory and takes the manager and transaction used by every case. The teardown clears the static
 * refusal flag of Guarded, rolls back a transaction left active, and closes the factory. In these
 * cases, a begin while a transaction is active opens a nested level, and each level ends with its
 * own commit.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.model.Guarded;
import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.rt.db.JDOPersistenceStates.*;
import static com.midaza.rt.db.ObjectControlTest.state;
import static org.junit.Assert.*;

/**
 * The states an object goes through in plain, nested and checkpointed transactions.
 */
public class StateTransitionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PersistenceManagerFactory pmf;
    private PersistenceManager pm;
    private LocalTransaction tx;

    @Before
    public void open() {
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "states.ndb"));
        ((LocalPersManagerFactory) pmf).setNestedTransactionsEnabled(true);
        pm = pmf.getPersistenceManager();
        tx = (LocalTransaction) pm.currentTransaction();
    }

    @After
    public void close() {
        // The flag is static, so a case that leaves it on would make Guarded objects refuse in
        // later cases.
        Guarded.refuse = false;
        // A case that fails partway can leave a transaction active, and it is rolled back before
        // the factory closes.
        if (tx.isActive())
            tx.rollback();
        pmf.close();
    }

    @Test
    public void lifecycleOfAStoredObject() {
        // The sequence is new, then hollow after commit, clean on read, dirty on write, hollow
        // again after rollback, deleted, and transient once the delete commits.
        Person ann = new Person("ann", 31);
        tx.begin();
        pm.makePersistent(ann);
        assertEquals(PERSISTENT_NEW, state(pm, ann));
        tx.commit();
        assertEquals(HOLLOW, state(pm, ann));
        tx.begin();
        ann.getName();
        assertEquals(PERSISTENT_CLEAN, state(pm, ann));
        ann.setAge(32);
        assertEquals(PERSISTENT_DIRTY, state(pm, ann));
        tx.rollback();
        assertEquals(HOLLOW, state(pm, ann));
        tx.begin();
        pm.deletePersistent(ann);
        assertEquals(PERSISTENT_DELETED, state(pm, ann));
        tx.commit();
        assertEquals(TRANSIENT, state(pm, ann));
    }

    @Test
    public void objectsUntouchedByANestedLevelAreCommittedByTheOuterOne() {
        tx.begin();
        pm.makePersistent(new Person("ann", 31));
        tx.commit();
        tx.begin();
        Person ann = TransactionTest.find(pm, "ann");
        ann.setAge(50);
        Person bob = new Person("bob", 1);
        pm.makePersistent(bob);
        Person temp = new Person("temp", 1);
        pm.makeTransactional(temp);
        temp.setAge(2);
        // This second begin opens a nested level. Objects changed only at the outer level show the
        // tracked variants of their states.
        tx.begin();
        assertEquals(PERSISTENT_DIRTY_TRACKED, state(pm, ann));
        assertEquals(PERSISTENT_NEW_TRACKED, state(pm, bob));
        assertEquals(TRANSIENT_DIRTY_TRACKED, state(pm, temp));
        // The first commit ends the nested level and the second ends the outer one. Only then do
        // the objects turn hollow and the changes reach the store.
        tx.commit();
        tx.commit();
        assertEquals(HOLLOW, state(pm, ann));
        assertEquals(HOLLOW, state(pm, bob));
        assertEquals(TRANSIENT_CLEAN, state(pm, temp));
        tx.begin();
        assertEquals(50, TransactionTest.find(pm, "ann").getAge());
        assertNotNull(TransactionTest.find(pm, "bob"));
        tx.commit();
    }

    @Test
    public void aCheckpointKeepsWrittenObjectsInTheTransaction() {
        Properties p = new Properties();
        p.setProperty("enableFlush", "true");
        // The transaction begins with enableFlush set to true before flush is called.
        tx.begin("cp", p);
        Person ann = new Person("ann", 1);
        pm.makePersistent(ann);
        // A checkpoint turns a new object persistent-clean while the transaction stays open.
        tx.checkpoint();
        assertEquals(PERSISTENT_CLEAN, state(pm, ann));
        Person bob = new Person("bob", 1);
        pm.makePersistent(bob);
        // After a flush, bob is new-flushed, and a later change makes it new-written-dirty. The
        // next checkpoint makes it clean again.
        tx.flush();
        assertEquals(PERSISTENT_NEW_FLUSHED, state(pm, bob));
        bob.setAge(5);
        assertEquals(PERSISTENT_NEW_WRITTEN_DIRTY, state(pm, bob));
        tx.checkpoint();
        assertEquals(PERSISTENT_CLEAN, state(pm, bob));
        bob.setAge(6);
        // The rollback undoes only the change made after the last checkpoint: bob stays
        // persistent, the same instance is found again, and its age is the checkpointed 5, not 6.
        tx.rollback();
        assertTrue("rolled back to the checkpoint, bob stays stored", ((javax.jdo.spi.PersistenceCapable) bob).jdoIsPersistent());
        tx.begin();
        assertEquals(5, TransactionTest.find(pm, "bob").getAge());
        assertSame(bob, TransactionTest.find(pm, "bob"));
        tx.commit();
    }

    @Test
    public void aFailedCheckpointEndsTheTransactionForItsObjects() {
        tx.begin();
        pm.makePersistent(new Person("ann", 1));
        pm.makePersistent(new Guarded(1));
        tx.commit();
        tx.begin();
        Person ann = TransactionTest.find(pm, "ann");
        // Reading a field makes ann clean. Its hollow state afterwards therefore comes from the
        // failed checkpoint ending the transaction.
        ann.getName();
        ((Guarded) pm.getExtent(Guarded.class, false).iterator().next()).setValue(2);
        // The Guarded object was changed before the flag is set, so the checkpoint has to store an
        // object that refuses. The checkpoint throws IllegalStateException and ends the
        // transaction.
        Guarded.refuse = true;
        try {
            tx.checkpoint();
            fail("checkpoint stored a refusing object");
        } catch (IllegalStateException e) {
        }
        assertFalse(tx.isActive());
        assertEquals(HOLLOW, state(pm, ann));
    }
}
