/*
 * Checks that misusing the runtime raises JDOUserException with a fixed message, in three cases:
 * changing a factory setting after a manager was handed out, closing a manager while its
 * transaction runs, and opening a URL whose protocol has no module. Each case builds its own
 * factory over a file in a JUnit temporary folder. Where a factory opens a manager, it is closed
 * in a finally block, so a failed assertion still releases it.
 */
package com.midaza.rt.db;

import java.io.File;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The errors the runtime reports to an application that uses it wrongly.
 */
public class ErrorPathsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settersFailOnceTheFactoryHandedOutAManager() {
        PersistenceManagerFactory pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "frozen.ndb"));
        try {
            // This setter runs before the first getPersistenceManager call and is accepted,
            // because the settings freeze only once a manager has been handed out.
            pmf.setOptimistic(false);
            pmf.getPersistenceManager();
            try {
                // After the freeze, the standard setter is refused. The runtime's own
                // setNestedTransactionsEnabled call that follows still has to succeed, or the case
                // fails.
                pmf.setRetainValues(true);
                fail("setter accepted after getPersistenceManager");
            } catch (JDOUserException e) {
                assertEquals("this is read-only after getPersistenceManager", e.getMessage());
            }
            ((LocalPersManagerFactory) pmf).setNestedTransactionsEnabled(true);
        } finally {
            pmf.close();
        }
    }

    @Test
    public void closeFailsWhileATransactionIsActive() {
        PersistenceManagerFactory pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "active.ndb"));
        try {
            PersistenceManager pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            try {
                pm.close();
                fail("closed during a transaction");
            } catch (JDOUserException e) {
                // Only the start of the message is fixed, so only its prefix is compared.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Transaction still active"));
            }
            // The refused close leaves the manager open. After a rollback, the same close
            // succeeds.
            assertFalse(pm.isClosed());
            pm.currentTransaction().rollback();
            pm.close();
            assertTrue(pm.isClosed());
        } finally {
            pmf.close();
        }
    }

    @Test
    public void anUnknownProtocolHasNoModule() {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", LocalPersManagerFactory.class.getName());
        // The protocol is the part before "://", here xyz, followed by a path inside the temporary
        // folder.
        p.setProperty("javax.jdo.option.ConnectionURL", "xyz://LOCAL/" + new File(tmp.getRoot(), "x").getPath());
        PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
        try {
            // Building the factory succeeds, and the missing module is reported only when the
            // first manager is requested.
            pmf.getPersistenceManager();
            fail("opened");
        } catch (JDOUserException e) {
            assertEquals("no module for protocol xyz", e.getMessage());
        }
        // The failed open creates nothing at the given path.
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }
}
