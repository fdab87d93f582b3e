/*
 * Exercises field and collection updates, deletion, rollback and nested transactions on a stored
 * pair of persons. storeTwo enables restoreValues and nested transactions, then stores ann with
 * bob as her partner, as a friend and under the nickname "b". It keeps pm and its single
 * Transaction tx, which each test reuses by calling begin again. stored() reads ann through a
 * fresh manager, so assertions see only committed state, formatted as age, friend count, nickname
 * keys and born millis.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Changing, deleting and rolling back stored objects, in plain and nested transactions.
 */
public class TransactionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PersistenceManagerFactory pmf;
    private PersistenceManager pm;
    private Transaction tx;

    @Before
    public void storeTwo() {
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "tx.ndb"));
        // restoreValues lets a rollback put the in-memory fields back, which
        // rollbackRestoresValuesAndDropsNewObjects checks directly on ann.
        pmf.setRestoreValues(true);
        ((LocalPersManagerFactory) pmf).setNestedTransactionsEnabled(true);
        pm = pmf.getPersistenceManager();
        tx = pm.currentTransaction();
        tx.begin();
        Person ann = new Person("ann", 31);
        ann.setBorn(new Date(1000));
        ann.setPartner(new Person("bob", 40));
        ann.getFriends().add(ann.getPartner());
        ann.getNicknames().put("b", ann.getPartner());
        pm.makePersistent(ann);
        tx.commit();
    }

    @After
    public void close() {
        pmf.close();
    }

    /**
     * A linear scan of the extent that returns null when no person has the name, which the delete
     * and rollback tests check for.
     */
    static Person find(PersistenceManager pm, String name) {
        for (Iterator i = pm.getExtent(Person.class, false).iterator(); i.hasNext();) {
            Person p = (Person) i.next();
            if (p.getName().equals(name))
                return p;
        }
        return null;
    }

    /**
     * ann as another persistence manager reads her: age, friends, nicknames, born.
     */
    private String stored() {
        PersistenceManager pm2 = pmf.getPersistenceManager();
        try {
            pm2.currentTransaction().begin();
            Person p = find(pm2, "ann");
            // Right after storeTwo this yields "31 1 [b] 1000".
            String s = p.getAge() + " " + p.getFriends().size() + " " + p.getNicknames().keySet()
                       + " " + p.getBorn().getTime();
            pm2.currentTransaction().commit();
            return s;
        } finally {
            // The finally block closes pm2 even if a read inside throws.
            pm2.close();
        }
    }

    @Test
    public void changedFieldsAndCollectionsAreStored() {
        tx.begin();
        Person ann = find(pm, "ann");
        // The same ann instance stays usable across pm's later transactions, which modify it
        // again.
        ann.setAge(32);
        tx.commit();
        assertEquals("32 1 [b] 1000", stored());

        // each tracked value marks its owner dirty
        tx.begin();
        // The new person cy becomes stored because ann references her, which raises the friend
        // count to 2.
        ann.getFriends().add(new Person("cy", 5));
        assertTrue(JDOHelper.isDirty(ann));
        tx.commit();
        tx.begin();
        ann.getNicknames().remove("b");
        assertTrue(JDOHelper.isDirty(ann));
        tx.commit();
        tx.begin();
        ann.getBorn().setTime(2000);
        assertTrue(JDOHelper.isDirty(ann));
        tx.commit();
        assertEquals("32 2 [] 2000", stored());
    }

    @Test
    public void deletedObjectIsGone() {
        tx.begin();
        Person bob = find(pm, "bob");
        // Every reference ann holds to bob (partner, friend, nickname) is cleared before he is
        // deleted.
        find(pm, "ann").setPartner(null);
        find(pm, "ann").getFriends().clear();
        find(pm, "ann").getNicknames().clear();
        pm.deletePersistent(bob);
        // isDeleted is already true before the commit.
        assertTrue(JDOHelper.isDeleted(bob));
        tx.commit();
        tx.begin();
        assertNull(find(pm, "bob"));
        assertNotNull(find(pm, "ann"));
        tx.commit();
    }

    @Test
    public void rollbackRestoresValuesAndDropsNewObjects() {
        tx.begin();
        Person ann = find(pm, "ann");
        ann.setAge(99);
        ann.getFriends().clear();
        pm.makePersistent(new Person("dan", 1));
        // Rollback undoes both the age and the cleared friends, and drops dan, who was made
        // persistent in this transaction.
        tx.rollback();
        assertEquals(31, ann.getAge());
        assertEquals(1, ann.getFriends().size());
        tx.begin();
        assertNull(find(pm, "dan"));
        tx.commit();
        assertEquals("31 1 [b] 1000", stored());
    }

    @Test
    public void nestedTransactionsRollBackAndCommitTheirOwnLevel() {
        tx.begin();
        Person ann = find(pm, "ann");
        ann.setAge(50);
        // A second begin on an active transaction opens a nested level, so the rollback below
        // undoes only 60 and eve and keeps 50.
        tx.begin();
        ann.setAge(60);
        pm.makePersistent(new Person("eve", 2));
        tx.rollback();
        assertEquals(50, ann.getAge());
        assertNull(find(pm, "eve"));
        tx.begin();
        ann.setAge(70);
        // Committing the inner level leaves the outer one active, and only the outer commit stores
        // 70.
        tx.commit();
        assertTrue(tx.isActive());
        tx.commit();
        assertEquals("70 1 [b] 1000", stored());
    }

    @Test
    public void nestedBeginIsRefusedUnlessTheFactoryEnablesIt() {
        // This factory, on its own file, never enables nesting, so a second begin is refused with
        // that message.
        PersistenceManagerFactory plain = StoreAndReadTest.factory(new File(tmp.getRoot(), "plain.ndb"));
        try {
            Transaction t = plain.getPersistenceManager().currentTransaction();
            t.begin();
            try {
                t.begin();
                fail("nested begin accepted");
            } catch (JDOUserException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("nested transactions are disabled"));
            }
            // The outer transaction is still active after the refusal and is rolled back before
            // the factory closes.
            t.rollback();
        } finally {
            plain.close();
        }
    }
}
