/*
 * Takes an online backup of an open database and runs a shadow database beside it, then opens each
 * of the three files separately. The helper count opens its own factory on a file, counts the
 * Person extent, and closes it. The case stores ann, writes the backup, and stores bob while the
 * shadow is enabled and cy after it is disabled. The counts then show which writes reached which
 * file.
 */
package com.midaza.rt.db;

import com.midaza.jdo.safety.Backup;
import com.midaza.rt.db.model.Person;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * An online backup of an open database and a shadow database kept beside it; each opens as a
 * database of its own.
 */
public class SafetyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call opens and closes its own factory, so the count is taken from what the file holds
     * on disk.
     */
    static int count(File db) {
        PersistenceManagerFactory pmf = StoreAndReadTest.factory(db);
        try {
            PersistenceManager pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            int n = 0;
            for (Iterator i = pm.getExtent(Person.class, false).iterator(); i.hasNext(); i.next())
                n++;
            pm.currentTransaction().commit();
            return n;
        } finally {
            pmf.close();
        }
    }

    static void store(PersistenceManager pm, String name) {
        pm.currentTransaction().begin();
        pm.makePersistent(new Person(name, 1));
        pm.currentTransaction().commit();
    }

    @Test
    public void backupAndShadowDatabaseOpenAsDatabases() throws Exception {
        File db = new File(tmp.getRoot(), "safe.ndb");
        File image = new File(tmp.getRoot(), "backup.ndb");
        File shadow = new File(tmp.getRoot(), "shadow.ndb");
        PersistenceManagerFactory pmf = StoreAndReadTest.factory(db);
        try {
            LocalPersistenceManager pm = (LocalPersistenceManager) pmf.getPersistenceManager();
            store(pm, "ann");
            try (OutputStream out = new FileOutputStream(image)) {
                // The backup is written while the database stays open, at a point when only ann is
                // stored.
                pm.backup(new Backup(out));
            }
            // The lambda maps any name to the shadow file's path.
            pm.enableShadowDatabase(name -> shadow.getPath(), false);
            assertTrue(pm.hasShadowDatabaseEnabled());
            store(pm, "bob");
            pm.disableShadowDatabase();
            assertFalse(pm.hasShadowDatabaseEnabled());
            store(pm, "cy");
        } finally {
            // The main factory is closed before the three files are counted.
            pmf.close();
        }
        // The backup holds ann only (1). The shadow holds ann and bob (2), so it starts from the
        // existing content and takes writes only while enabled. The database holds all three.
        assertEquals(1, count(image));
        assertEquals(2, count(shadow));
        assertEquals(3, count(db));
    }
}
