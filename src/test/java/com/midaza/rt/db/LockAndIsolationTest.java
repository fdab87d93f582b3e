/*
 * Checks locking and isolation on the embedded engine. The setup stores one Person named ann and
 * clears the JVM-wide parallel flag of Product, and the teardown puts the flag back and closes the
 * factory. The cases cover an explicit lock that lasts until commit and is refused for a transient
 * object, isolation levels passed as begin properties, the refusal of optimistic mode, and a
 * second writer thread that blocks until the first transaction commits. Every case works through
 * the one manager and transaction held in the fields.
 */
package com.midaza.rt.db;

import com.midaza.product.Product;
import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.Properties;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.PersistenceCapable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Locks and isolation levels on the embedded engine, which runs one writing transaction at a
 * time and has no optimistic transactions.
 */
public class LockAndIsolationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PersistenceManagerFactory pmf;
    private PersistenceManager pm;
    private LocalTransaction tx;
    /**
     * Holds the parallel flag as it was before setup, so that close() can restore it for the rest
     * of the JVM.
     */
    private boolean parallel;

    @Before
    public void storeOne() {
        // A tool of the same JVM may have allowed parallel transactions, which lock only to commit.
        parallel = Product.get().parallel;
        // The flag belongs to the whole JVM, so it is switched off here and the saved value is
        // written back in close().
        Product.get().parallel = false;
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "locks.ndb"));
        pm = pmf.getPersistenceManager();
        tx = (LocalTransaction) pm.currentTransaction();
        tx.begin();
        pm.makePersistent(new Person("ann", 31));
        tx.commit();
    }

    @After
    public void close() {
        Product.get().parallel = parallel;
        pmf.close();
    }

    private Person ann() {
        return TransactionTest.find(pm, "ann");
    }

    @Test
    public void explicitLockIsHeldUntilTheTransactionEnds() {
        tx.begin();
        Person ann = ann();
        // The state manager is fetched before the lock, so the same instance can be checked both
        // while the lock is held and after commit.
        LocalStateManager sm = ((LocalPersistenceManager) pm).getStateManager((PersistenceCapable) ann);
        // The same number, 64, is passed to isLocked as a short. After commit, isLocked reports
        // false for it, so the lock does not outlive the transaction.
        tx.lock(ann, 64);
        assertTrue(sm.isLocked((short) 64));
        tx.commit();
        assertFalse(sm.isLocked((short) 64));

        tx.begin();
        try {
            // This Person was never made persistent, so lock rejects it.
            tx.lock(new Person("transient", 1), 16);
            fail("a transient object locked");
        } catch (JDOUserException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Object is not persistent"));
        }
        tx.rollback();
    }

    @Test
    public void isolationLevelsZeroToThreeAreAccepted() {
        Properties p = new Properties();
        // For each level 0 to 3, a named transaction begins with that level, getIsolationLevel
        // reports it back, and a write is committed under it.
        for (int level = 0; level <= 3; level++) {
            p.setProperty("isolationLevel", Integer.toString(level));
            tx.begin("iso", p);
            assertEquals(level, tx.getIsolationLevel());
            ann().setAge(level);
            tx.commit();
        }
        // The value 4 is the first one past the accepted range, and begin rejects it.
        p.setProperty("isolationLevel", "4");
        try {
            tx.begin("iso", p);
            fail("isolation level 4 accepted");
        } catch (JDOUserException e) {
            assertEquals("invalid isolation level", e.getMessage());
        }
        p.clear();
        // The key "isolation" is not one begin knows, and the error message quotes the key.
        p.setProperty("isolation", "2");
        try {
            tx.begin("iso", p);
            fail("an unknown property accepted");
        } catch (JDOUserException e) {
            assertEquals("invalid key 'isolation' in transaction property list", e.getMessage());
        }
        // Neither rejected begin leaves a transaction running.
        assertFalse(tx.isActive());
    }

    @Test
    public void optimisticTransactionsAreRefused() {
        try {
            // The setter throws JDOUnsupportedOptionException. The catch blocks are empty because
            // the throw is the expected outcome.
            tx.setOptimistic(true);
            fail("optimistic accepted");
        } catch (JDOUnsupportedOptionException e) {
        }
        Properties p = new Properties();
        p.setProperty("optimistic", "noLostUpdates");
        try {
            tx.begin("o", p);
            fail("optimistic property accepted");
        } catch (JDOUnsupportedOptionException e) {
        }
        // The factory's list of supported options leaves out Optimistic as well.
        assertFalse(pmf.supportedOptions().contains("javax.jdo.option.Optimistic"));
    }

    @Test
    public void aSecondWriterWaitsForTheFirstToCommit() throws Exception {
        tx.begin();
        ann().setAge(40);
        // A one-element array lets the anonymous thread hand the age it read back to this thread.
        final int[] seen = new int[1];
        Thread other = new Thread() {
            public void run() {
                PersistenceManager pm2 = pmf.getPersistenceManager();
                pm2.currentTransaction().begin();
                Person a = TransactionTest.find(pm2, "ann");
                seen[0] = a.getAge();
                a.setAge(a.getAge() + 1);
                pm2.currentTransaction().commit();
                pm2.close();
            }
        };
        other.start();
        // The second thread gets at most 300 ms. It is expected to still be alive, blocked behind
        // the uncommitted transaction of this thread.
        other.join(300);
        assertTrue("the second writer runs while the first is active", other.isAlive());
        tx.commit();
        other.join();
        // Reading 40 rather than 31 shows the second writer saw the first writer's committed
        // change. Its own increment then stores 41.
        assertEquals(40, seen[0]);
        tx.begin();
        assertEquals(41, ann().getAge());
        tx.commit();
    }
}
