/*
 * Checks named roots on LocalTransaction. Objects bound to names in one transaction are committed,
 * and a second manager finds them by name, lists the names, and unbinds one. The helper names
 * drains getObjectNames into a list. Looking up a missing name and binding a taken name both fail
 * with the name as the message.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Named roots: an object bound to a name is found by it in later transactions.
 */
public class NamedRootsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The iterator is consumed, so each check calls this helper again to get a fresh listing.
     */
    static List names(LocalTransaction tx) {
        List result = new ArrayList();
        for (Iterator i = tx.getObjectNames(); i.hasNext();)
            result.add(i.next());
        return result;
    }

    @Test
    public void boundObjectsAreLookedUpAndUnbound() {
        PersistenceManagerFactory pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "names.ndb"));
        try {
            PersistenceManager pm = pmf.getPersistenceManager();
            LocalTransaction tx = (LocalTransaction) pm.currentTransaction();
            tx.begin();
            // The two Persons bound here are transient, and the later lookup from a new manager
            // finds ann. Binding therefore stores the object along with its name.
            tx.bind(new Person("ann", 31), "root");
            tx.bind(new Person("zed", 3), "zed");
            tx.commit();
            // Closing this manager and taking a new one shows the names are kept in the store, not
            // in the manager.
            pm.close();

            pm = pmf.getPersistenceManager();
            tx = (LocalTransaction) pm.currentTransaction();
            tx.begin();
            assertEquals("ann", ((Person) tx.lookup("root")).getName());
            assertEquals(2, names(tx).size());
            assertTrue(names(tx).contains("zed"));
            tx.unbind("zed");
            tx.commit();

            tx.begin();
            // Once the unbind is committed, only "root" remains.
            assertEquals(List.of("root"), names(tx));
            try {
                tx.lookup("zed");
                fail("unbound name found");
            } catch (JDOUserException e) {
                assertEquals("zed", e.getMessage());
            }
            try {
                // "root" is still bound, so binding another object to it fails.
                tx.bind(new Person("cy", 1), "root");
                fail("a name bound twice");
            } catch (JDOUserException e) {
                assertEquals("root", e.getMessage());
            }
            // The case ends with a rollback, so the failed bind leaves nothing behind.
            tx.rollback();
        } finally {
            pmf.close();
        }
    }
}
