/*
 * Stores people through the application class, reopens the database in generic mode to read and
 * change them as GenericObject values found by class name, then reopens it normally to see that
 * those changes were kept. Each phase uses its own factory on the same file, so every read goes to
 * what the earlier phase committed and closed.
 */
package com.midaza.rt.generic;

import com.midaza.rt.db.StoreAndReadTest;
import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Generic access: a database read and written without the application's classes, from the
 * classes stored in it.
 */
public class GenericAccessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PERSON = Person.class.getName();

    @Test
    public void storedObjectsAreReadAndWrittenGenerically() {
        File db = new File(tmp.getRoot(), "generic.ndb");
        PersistenceManagerFactory pmf = StoreAndReadTest.factory(db);
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Person ann = new Person("ann", 31);
        ann.setBorn(new Date(1000));
        ann.setPartner(new Person("bob", 40));
        ann.getFriends().add(ann.getPartner());
        // Only ann is made persistent; bob is reached through partner and friends and is stored by
        // reachability, once, since both fields point to the same object.
        pm.makePersistent(ann);
        pm.currentTransaction().commit();
        pmf.close();

        pmf = StoreAndReadTest.factory(db);
        // Generic mode is set on the factory before a PersistenceManager is taken from it, so that
        // manager hands out GenericObject values instead of Person.
        GenericSupport.setGeneric(pmf);
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Map classes = GenericSupport.getAllClasses(pm);
        assertTrue(classes.toString(), classes.containsKey(PERSON));
        GenericObject gann = null;
        // Scans the extent for the object named ann; if none is found gann stays null and the next
        // assertion fails with a NullPointerException.
        for (Iterator i = GenericSupport.getExtent(pm, PERSON, false).iterator(); i.hasNext();) {
            GenericObject g = (GenericObject) i.next();
            if ("ann".equals(g.getField("name")))
                gann = g;
        }
        assertEquals(PERSON, gann.getClassName());
        // Field values come back boxed, so the int age is compared as Integer 31 and the partner
        // reference as another GenericObject.
        assertEquals(31, gann.getField("age"));
        assertEquals(new Date(1000), gann.getField("born"));
        GenericObject gbob = (GenericObject) gann.getField("partner");
        assertEquals("bob", gbob.getField("name"));
        assertEquals(1, ((List) gann.getField("friends")).size());

        gann.setField("age", 32);
        GenericObject cy = GenericSupport.newInstance(pm, PERSON);
        cy.setField("name", "cy");
        pm.makePersistent(cy);
        // The age is set after makePersistent and still shows up after commit, so later changes to
        // a newly persistent generic object are stored too.
        cy.setField("age", 7);
        pm.currentTransaction().commit();
        pmf.close();

        // The third phase uses no generic mode, so both the edited ann (32) and the generically
        // created cy (7) must read back as Person objects; found counts both.
        pmf = StoreAndReadTest.factory(db);
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        int found = 0;
        for (Iterator i = pm.getExtent(Person.class, false).iterator(); i.hasNext();) {
            Person p = (Person) i.next();
            if (p.getName().equals("ann")) {
                assertEquals(32, p.getAge());
                found++;
            }
            if (p.getName().equals("cy")) {
                assertEquals(7, p.getAge());
                found++;
            }
        }
        assertEquals(2, found);
        pm.currentTransaction().commit();
        pmf.close();
    }
}
