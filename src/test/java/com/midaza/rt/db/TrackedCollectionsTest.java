/*
 * Checks that a stored Holder's collections, maps and date come back as tracked types, that a
 * change to any of them marks the Holder dirty and reaches the database, and that a change after
 * the transaction ended is refused. Before each test, storeOne stores a Holder whose five
 * collections each hold "b" and whose three maps each hold k=v, and it leaves pm and pmf open.
 * holder() returns the first object of the extent, so the tests rely on the database holding a
 * single Holder. close shuts the factory after each test.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.model.Holder;
import com.midaza.rt.db.tracked.TrackedArrayList;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.db.tracked.TrackedHashMap;
import com.midaza.rt.db.tracked.TrackedHashSet;
import com.midaza.rt.db.tracked.TrackedHashtable;
import com.midaza.rt.db.tracked.TrackedLinkedList;
import com.midaza.rt.db.tracked.TrackedTreeMap;
import com.midaza.rt.db.tracked.TrackedTreeSet;
import com.midaza.rt.db.tracked.TrackedVector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The collections, maps and dates of a stored object are tracked: a change marks their owner
 * dirty and is stored with it, and a change outside a transaction is refused.
 */
public class TrackedCollectionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PersistenceManagerFactory pmf;
    private PersistenceManager pm;

    @Before
    public void storeOne() {
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "tracked.ndb"));
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Holder h = new Holder();
        // Raw Collection and Map types let one loop fill every kind with the same element.
        for (Collection c : h.getCollections())
            c.add("b");
        for (Map m : h.getMaps())
            m.put("k", "v");
        pm.makePersistent(h);
        pm.currentTransaction().commit();
    }

    @After
    public void close() {
        pmf.close();
    }

    /**
     * Throws NoSuchElementException if no Holder is stored.
     */
    static Holder holder(PersistenceManager pm) {
        return (Holder) pm.getExtent(Holder.class, false).iterator().next();
    }

    @Test
    public void storedValuesAreReadAsTrackedValues() {
        pm.currentTransaction().begin();
        Holder h = holder(pm);
        // The order must match the array returned by getCollections, because index i pairs each
        // expected class with that position.
        Class[] collections = { TrackedArrayList.class, TrackedHashSet.class, TrackedTreeSet.class,
                                TrackedLinkedList.class, TrackedVector.class };
        for (int i = 0; i < collections.length; i++) {
            assertSame(collections[i], h.getCollections()[i].getClass());
            // The contents are copied into an ArrayList before comparing, since a set never equals
            // a list.
            assertEquals(List.of("b"), new ArrayList(h.getCollections()[i]));
        }
        Class[] maps = { TrackedHashMap.class, TrackedTreeMap.class, TrackedHashtable.class };
        for (int i = 0; i < maps.length; i++) {
            assertSame(maps[i], h.getMaps()[i].getClass());
            // Map equality compares entries only, so any map implementation holding k=v passes.
            assertEquals(Map.of("k", "v"), h.getMaps()[i]);
        }
        assertSame(TrackedDate.class, h.getDate().getClass());
        pm.currentTransaction().commit();
    }

    @Test
    public void eachChangeMarksTheOwnerDirtyAndIsStored() {
        // Each change gets its own transaction, so each isDirty check sees only that change.
        for (int i = 0; i < 5; i++) {
            pm.currentTransaction().begin();
            Holder h = holder(pm);
            h.getCollections()[i].add("a");
            assertTrue("collection " + i, JDOHelper.isDirty(h));
            pm.currentTransaction().commit();
        }
        for (int i = 0; i < 3; i++) {
            pm.currentTransaction().begin();
            Holder h = holder(pm);
            h.getMaps()[i].remove("k");
            assertTrue("map " + i, JDOHelper.isDirty(h));
            pm.currentTransaction().commit();
        }
        pm.currentTransaction().begin();
        // Within one manager, both holder(pm) calls yield the same managed instance, so the dirty
        // check is on the changed object.
        holder(pm).getDate().setTime(5);
        assertTrue(JDOHelper.isDirty(holder(pm)));
        pm.currentTransaction().commit();

        // A second manager reads committed state, not pm's cached objects.
        PersistenceManager pm2 = pmf.getPersistenceManager();
        pm2.currentTransaction().begin();
        Holder h = holder(pm2);
        for (int i = 0; i < 5; i++)
            assertEquals("collection " + i, 2, h.getCollections()[i].size());
        // Index 2 is the tree set, where "a" sorts before "b" even though it was added later.
        assertEquals("the tree set keeps its order", List.of("a", "b"), new ArrayList(h.getCollections()[2]));
        for (int i = 0; i < 3; i++)
            assertTrue("map " + i, h.getMaps()[i].isEmpty());
        assertEquals(5, h.getDate().getTime());
        pm2.currentTransaction().commit();
    }

    @Test
    public void aValueSetThroughTheEntrySetsForEachIsStored() {
        for (int i = 0; i < 3; i++) {
            pm.currentTransaction().begin();
            Holder h = holder(pm);
            // Entry.setValue changes the map without calling put, so this checks that the entry
            // view is tracked as well.
            h.getMaps()[i].entrySet().forEach(e -> ((Map.Entry) e).setValue("w"));
            assertTrue("map " + i, JDOHelper.isDirty(h));
            pm.currentTransaction().commit();
        }
        PersistenceManager pm2 = pmf.getPersistenceManager();
        pm2.currentTransaction().begin();
        for (int i = 0; i < 3; i++)
            assertEquals("map " + i, Map.of("k", "w"), holder(pm2).getMaps()[i]);
        pm2.currentTransaction().commit();
    }

    @Test
    public void aChangeOutsideATransactionIsRefused() {
        // The factory is reopened with retainValues so the list remains readable after commit.
        pmf.close();
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "tracked.ndb"));
        pmf.setRetainValues(true);
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Holder h = holder(pm);
        Collection list = h.getCollections()[0];
        // size() loads the list while the transaction is still active.
        list.size();
        pm.currentTransaction().commit();
        try {
            // Outside a transaction, the tracked list throws JDOUserException instead of changing.
            list.add("c");
            fail("changed outside a transaction");
        } catch (JDOUserException e) {
        }
        pm.currentTransaction().begin();
        // A size of 1 shows that the refused "c" was never stored.
        assertEquals(1, holder(pm).getCollections()[0].size());
        pm.currentTransaction().commit();
    }
}
