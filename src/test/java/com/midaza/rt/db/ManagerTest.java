/*
 * Checks operations specific to LocalPersistenceManager: moving an object to another manager with
 * awake, handing an object id to a new instance with replace, running a KeyExtractor, and lending
 * and returning object writers. The setup turns on retainValues and installs a NullEventSink
 * subclass that records four callbacks as strings in the events list. It then opens the manager
 * used by the helper store, which commits one new Person per call.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.PersistenceCapable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Moving an object to another persistence manager, swapping it for another instance, extracting
 * a key from it, and the events a factory's sink receives.
 */
public class ManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PersistenceManagerFactory pmf;
    private LocalPersistenceManager pm;
    /**
     * Receives one string per callback from the sink, in the order the callbacks fire.
     */
    private final List events = new ArrayList();

    @Before
    public void open() {
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "managers.ndb"));
        // Factory setters are refused once a manager has been handed out, so both settings come
        // before getPersistenceManager.
        pmf.setRetainValues(true);
        ((LocalPersManagerFactory) pmf).setEventSink(new NullEventSink() {
            public void fireOpened(LocalPersManagerFactory f) {
                events.add("opened");
            }

            public void fireBegun(LocalPersistenceManager m, int level) {
                // The level is part of the string, so the last case can check that a plain begin
                // reports level 1.
                events.add("begun " + level);
            }

            public void firePreWrite(LocalPersistenceManager m, PersistenceCapable pc, boolean isNew) {
                // The " new" suffix is added only when the sink reports a new object.
                events.add("write " + ((Person) pc).getName() + (isNew ? " new" : ""));
            }

            public void fireCommitted(LocalPersistenceManager m, boolean completed) {
                events.add("committed " + completed);
            }
        });
        pm = (LocalPersistenceManager) pmf.getPersistenceManager();
    }

    @After
    public void close() {
        pmf.close();
    }

    /**
     * Returns the same instance it stored, so a case can keep using it after the commit.
     */
    private Person store(String name, int age) {
        pm.currentTransaction().begin();
        Person p = new Person(name, age);
        pm.makePersistent(p);
        pm.currentTransaction().commit();
        return p;
    }

    @Test
    public void awakeMovesAnObjectToAnotherManager() {
        Person ann = store("ann", 31);
        LocalPersistenceManager pm2 = (LocalPersistenceManager) pmf.getPersistenceManager();
        pm2.currentTransaction().begin();
        // The object was stored through pm. After awake, JDOHelper reports pm2 as its manager, and
        // the change that follows is committed through pm2.
        pm2.awake(ann);
        assertSame(pm2, JDOHelper.getPersistenceManager(ann));
        ann.setAge(35);
        pm2.currentTransaction().commit();
        pm2.currentTransaction().begin();
        assertEquals(35, TransactionTest.find(pm2, "ann").getAge());
        pm2.currentTransaction().commit();
    }

    @Test
    public void replaceGivesTheIdToAnotherInstance() {
        Person bob = store("bob", 40);
        Object id = pm.getObjectId(bob);
        pm.currentTransaction().begin();
        // After store commits, bob is hollow. Reading a field makes it persistent-clean before
        // replace, as StateTransitionTest shows for this pattern.
        bob.getName();
        Person bob2 = new Person("bob2", 41);
        pm.replace((PersistenceCapable) bob, (PersistenceCapable) bob2);
        assertEquals(id, pm.getObjectId(bob2));
        pm.currentTransaction().commit();

        LocalPersistenceManager pm2 = (LocalPersistenceManager) pmf.getPersistenceManager();
        pm2.currentTransaction().begin();
        // The id is rebuilt in pm2 from its string form. The values read back are bob2's, so the
        // stored object under that id is the replacement.
        Person read = (Person) pm2.getObjectById(pm2.newObjectIdInstance(Person.class, id.toString()), true);
        assertEquals("bob2", read.getName());
        assertEquals(41, read.getAge());
        pm2.currentTransaction().commit();
    }

    @Test
    public void extractCallsTheKeyExtractorOnTransientAndPersistentObjects() {
        // The extractor reaches the object through the state manager it is given and returns the
        // upper-cased name, so for example "zoe" becomes "ZOE".
        KeyExtractor upper = sm -> ((Person) sm.getPersistenceCapable()).getName().toUpperCase();
        Person zoe = new Person("zoe", 1);
        assertEquals("ZOE", pm.extract(upper, zoe));
        // The state manager that extract attaches to a transient object is removed again
        // afterwards.
        assertNull("the temporary state manager is gone", JDOHelper.getPersistenceManager(zoe));
        Person ann = store("ann", 31);
        pm.currentTransaction().begin();
        assertEquals("ANN", pm.extract(upper, ann));
        pm.currentTransaction().commit();
    }

    @Test
    public void aWriterLentOutGoesToNoOtherCallerUntilItIsGivenBack() {
        ClassManager cm = pm.getClassManager();
        // Two gets with no unget in between return different writers. After the first one is
        // returned, the next get hands out that same instance.
        ObjectWriter first = cm.getObjectWriter(0);
        ObjectWriter second = cm.getObjectWriter(0);
        assertNotSame(first, second);
        cm.ungetObjectWriter(first);
        assertSame(first, cm.getObjectWriter(0));
    }

    @Test
    public void theEventSinkHearsOpenTransactionsAndWrites() {
        store("ann", 31);
        // One store produces exactly this sequence: "opened" before the first begin, then the
        // begin at level 1, the write of the new object, and a completed commit.
        assertEquals(List.of("opened", "begun 1", "write ann new", "committed true"), events);
    }
}
