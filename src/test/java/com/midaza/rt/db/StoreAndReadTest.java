/*
 * Stores a small Person graph through JDO in a local database file, then reads it back by
 * launching this class's own main in a separate JVM. The test stores ann, whose partner, friends
 * list and nicknames map all point at bob, then passes the file path and ann's id as text to the
 * child. main rebuilds the id, loads ann and prints her fields, whether the list and map entries
 * are the very instance of her partner, and the names in the extent. The other tests in this
 * package reuse factory.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.model.Person;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
 * database and read it back in a new JVM.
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

    /**
     * Runs a class's main in a new JVM on the class path of the tests and returns what it printed.
     */
    static String runJava(String mainClass, String... args) throws Exception {
        // Four fixed slots come before the caller's args: the java executable, "-cp", the current
        // class path and the main class.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged into stdout, and the stream is read to its end before waitFor, so the
        // child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The child's output is the failure message, so a crash in the child shows its stack
        // trace.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * Prints the person of the given id (args[1]) in the database args[0], with what it
     * references, and the names in the extent.
     */
    public static void main(String[] args) {
        PersistenceManagerFactory pmf = factory(new File(args[0]));
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        // args[1] is the id's toString from the writing JVM, which newObjectIdInstance turns back
        // into an id.
        Person p = (Person) pm.getObjectById(pm.newObjectIdInstance(Person.class, args[1]), true);
        StringBuilder out = new StringBuilder();
        // Both == checks print true only if the list element and the map value are the same
        // in-memory instance as the partner.
        out.append(p.getName()).append(' ').append(p.getAge()).append(' ').append(p.getBorn().getTime())
            .append(' ').append(p.getPartner().getName())
            .append(' ').append(p.getFriends().get(0) == p.getPartner())
            .append(' ').append(p.getNicknames().get("b") == p.getPartner());
        // The test expects "ann bob", so it depends on the extent yielding ann before bob.
        for (Iterator i = pm.getExtent(Person.class, false).iterator(); i.hasNext();)
            out.append(' ').append(((Person) i.next()).getName());
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();
        // No newline is printed, because the test compares the exact output.
        System.out.print(out);
    }

    @Test
    public void graphIsReadBackByIdAndByExtentInANewJvm() throws Exception {
        assertTrue("the build enhances the test model", PersistenceCapable.class.isAssignableFrom(Person.class));
        File db = new File(tmp.getRoot(), "graph.ndb");
        PersistenceManagerFactory pmf = factory(db);
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Person ann = new Person("ann", 31);
        Person bob = new Person("bob", 40);
        ann.setBorn(new Date(1000));
        ann.setPartner(bob);
        ann.getFriends().add(bob);
        ann.getNicknames().put("b", bob);
        // Only ann is passed, yet bob is stored too because ann references him, as the extent's
        // "ann bob" shows.
        pm.makePersistent(ann);
        Object id = pm.getObjectId(ann);
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();

        // Expected: name, age, born millis (1000 from new Date(1000)), partner name, the two
        // identity checks, then the extent names.
        assertEquals("ann 31 1000 bob true true ann bob",
                     runJava(StoreAndReadTest.class.getName(), db.getPath(), id.toString()));
    }
}
