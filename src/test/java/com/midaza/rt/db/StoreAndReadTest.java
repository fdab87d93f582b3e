package com.midaza.rt.db;

import com.midaza.rt.db.model.Person;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.PersistenceCapable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * An application's first job: store a graph of enhanced objects in a j2
 * database and read it back through another factory.
 */
public class StoreAndReadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static PersistenceManagerFactory factory(File db) {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", LocalPersManagerFactory.class.getName());
        p.setProperty("javax.jdo.option.ConnectionURL", "j2://LOCAL/" + db.getPath());
        return JDOHelper.getPersistenceManagerFactory(p);
    }

    @Test
    public void graphIsReadBackByIdAndByExtent() throws Exception {
        assertTrue("the build enhances the test model", PersistenceCapable.class.isAssignableFrom(Person.class));
        File db = new File(tmp.getRoot(), "graph.ndb");
        PersistenceManagerFactory pmf = factory(db);
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Person ann = new Person("ann", 31);
        Person bob = new Person("bob", 40);
        ann.setBorn(new Date(0));
        ann.setPartner(bob);
        ann.getFriends().add(bob);
        ann.getNicknames().put("b", bob);
        pm.makePersistent(ann);
        Object id = pm.getObjectId(ann);
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();

        pmf = factory(db);
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Person read = (Person) pm.getObjectById(pm.newObjectIdInstance(Person.class, id.toString()), true);
        assertEquals("ann", read.getName());
        assertEquals(31, read.getAge());
        assertEquals(new Date(0), read.getBorn());
        assertEquals("bob", read.getPartner().getName());
        assertSame(read.getPartner(), read.getFriends().get(0));
        assertSame(read.getPartner(), read.getNicknames().get("b"));
        int count = 0;
        for (Iterator i = pm.getExtent(Person.class, false).iterator(); i.hasNext(); i.next())
            count++;
        assertEquals(2, count);
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();
    }
}
