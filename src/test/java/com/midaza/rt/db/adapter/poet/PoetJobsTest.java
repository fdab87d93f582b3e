/*
 * Runs jobs against a database created by the ptjx Main tool, each job in a child JVM launched
 * with an edition system property, and compares the exact printed output. main dispatches on a job
 * name. Each test first builds a fresh database through database(). Most tests then run the
 * "store" job, which writes a hammer, saw and nail graph with hammer bound as "root". A second job
 * then opens the same file and relies on that content, so state passes between jobs only through
 * the file on disk.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Blob;
import com.midaza.jdo.admin.DatabaseMonitor;
import com.midaza.rt.backend.poet.DatabaseMethods;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.adapter.poet.model.Address;
import com.midaza.rt.db.adapter.poet.model.Item;
import com.midaza.rt.db.adapter.poet.model.Tool;
import com.midaza.rt.db.model.Person;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.SimpleDBServiceRetriever;
import com.midaza.tools.dbtoolkit.DatabaseInfo;
import com.midaza.tools.ptjx.Main;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The jobs of the native kernel backend through the JDO API, each in a JVM of the edition e7 or
 * t7 (the edition is chosen once per JVM), on a database that ptj -register -create made: store a
 * graph in e7://LOCAL/path and read it back in a new JVM, OQL, named roots, rollback, delete and optimistic verification; t7:// with a simulated
 * server failure; the generic protocol with the toolkit's database info; the error paths.
 */
public class PoetJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This package prefix is used both to rebuild the package folders of the enhance path and to
     * name Tool for the toolkit metadata.
     */
    private static final String MODEL = "com.midaza.rt.db.adapter.poet.model.";

    /**
     * Same bootstrap as StoreAndReadTest.factory, but the caller supplies the whole URL, including
     * the e7 or t7 scheme.
     */
    static PersistenceManagerFactory factory(String url) {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", LocalPersManagerFactory.class.getName());
        p.setProperty("javax.jdo.option.ConnectionURL", url);
        return JDOHelper.getPersistenceManagerFactory(p);
    }

    /**
     * Every item gets an Address, because text() calls getAddress().getCity() without a null
     * check.
     */
    private static Item item(String name, int qty) {
        Item i = new Item(name, qty);
        i.setAddress(new Address("city of " + name, qty));
        return i;
    }

    /**
     * Only created and parent are null-checked, and other nulls print as "null". For example, saw
     * prints "saw 1 null null null null null Rome [] hammer".
     */
    private static String text(Item i) {
        return i.getName() + " " + i.getQty() + " " + i.getBonus() + " " + i.getBig() + " "
            + (i.getCreated() == null ? null : i.getCreated().getTime()) + " " + Arrays.toString(i.getScores()) + " "
            + Arrays.toString(i.getTags()) + " " + i.getAddress().getCity() + " " + i.getNotes() + " "
            + (i.getParent() == null ? null : i.getParent().getName());
    }

    /**
     * The jobs, run as a main in a new JVM: args[0] names the job, args[1] the database file.
     */
    public static void main(String[] args) throws Exception {
        File db = new File(args[1]);
        StringBuilder out = new StringBuilder();
        switch (args[0]) {
        case "store": {
            PersistenceManagerFactory pmf = factory("e7://LOCAL/" + db.getPath());
            PersistenceManager pm = pmf.getPersistenceManager();
            LocalTransaction tx = (LocalTransaction) pm.currentTransaction();
            tx.begin();
            // Hammer carries every field kind under test: bonus, a date, double and String arrays
            // (one with a null element), notes, a related map, a children list, props and a blob.
            Item hammer = item("hammer", 3);
            hammer.setBonus(7);
            hammer.setCreated(new Date(1234567));
            hammer.setScores(new double[] { 1.5, 2.5 });
            hammer.setTags(new String[] { "a", null, "c" });
            hammer.getNotes().add("heavy");
            hammer.getNotes().add("old");
            // saw is reachable from hammer through both related and children, and its parent
            // points back, so read can check identity across these paths.
            Tool saw = new Tool("saw", 1, "acme");
            saw.setAddress(new Address("Rome", 1));
            saw.setParent(hammer);
            hammer.getRelated().put("best", saw);
            hammer.getChildren().add(saw);
            hammer.getProps().put("colour", "red");
            Blob data = new Blob(pm);
            // Three bytes are written, so read prints a blob size of 3.
            data.getOutputStream().write(new byte[] { 1, 2, 3 });
            hammer.setData(data);
            tx.bind(hammer, "root");
            // Nail has no bound name, so it can only be found through the extent or a query.
            pm.makePersistent(item("nail", 50));
            tx.commit();
            pm.close();
            pmf.close();
            break;
        }
        case "read": {
            PersistenceManagerFactory pmf = factory("e7://LOCAL/" + db.getPath());
            PersistenceManager pm = pmf.getPersistenceManager();
            LocalTransaction tx = (LocalTransaction) pm.currentTransaction();
            tx.begin();
            // lookup returns the object that store bound under "root".
            Item hammer = (Item) tx.lookup("root");
            Item saw = (Item) hammer.getRelated().get("best");
            out.append(text(hammer)).append(" | ").append(text(saw)).append(" | ")
                .append(((Tool) saw).getMaker()).append(' ').append(hammer.getChildren().get(0) == saw).append(' ')
                .append(hammer.getData().getSize()).append('\n');
            List names = new ArrayList();
            // The subclass extent (true) lists saw, a Tool, alongside hammer and nail. The false
            // extent is only checked for being non-empty.
            for (Iterator i = pm.getExtent(Item.class, true).iterator(); i.hasNext();)
                names.add(((Item) i.next()).getName());
            out.append("extent ").append(names).append(' ')
                .append(pm.getExtent(Item.class, false).iterator().hasNext()).append('\n');
            // With $1 = 3, qty >= 3 keeps hammer (3) and nail (50) but drops saw (1), and
            // descending name order gives [nail, hammer].
            Query q = pm.newQuery("org.odmg.OQL", "select x from x in Item where x.qty >= $1 order by x.name desc");
            List selected = new ArrayList();
            for (Iterator i = ((Collection) q.execute(new Integer(3))).iterator(); i.hasNext();)
                selected.add(((Item) i.next()).getName());
            out.append("oql ").append(selected).append(' ')
                .append(pm.newQuery("org.odmg.OQL", "select x.name from x in $1 where x.parent.name = 'hammer'")
                            .execute(hammer.getChildren())).append('\n');
            tx.commit();

            tx.begin();
            // The expected output shows qty back at 3 after this rollback.
            hammer.setQty(99);
            tx.rollback();
            tx.begin();
            out.append("rollback ").append(hammer.getQty()).append('\n');
            // Deleting nail leaves only hammer and saw in the final listing.
            pm.deletePersistent(((Collection) pm.newQuery("org.odmg.OQL", "select x from x in Item where x.name = 'nail'")
                                    .execute()).iterator().next());
            tx.commit();

            // Another manager commits qty + 1 = 4 on the same root between this read and this
            // commit, so committing qty + 2 must fail verification and the stored value stays 4.
            tx.setOptimistic(true);
            tx.begin();
            int qty = hammer.getQty();
            PersistenceManager other = pmf.getPersistenceManager();
            other.currentTransaction().begin();
            ((Item) ((LocalTransaction) other.currentTransaction()).lookup("root")).setQty(qty + 1);
            other.currentTransaction().commit();
            hammer.setQty(qty + 2);
            try {
                tx.commit();
                out.append("lost update not detected\n");
            } catch (JDOOptimisticVerificationException e) {
                out.append("lost update refused\n");
            }
            // The transaction is rolled back only if the failed commit left it active.
            if (tx.isActive())
                tx.rollback();
            pm.close();
            other.close();
            pmf.close();

            // A new factory makes the final listing come from the database rather than the earlier
            // managers.
            pmf = factory("e7://LOCAL/" + db.getPath());
            pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            names.clear();
            for (Iterator i = pm.getExtent(Item.class, true).iterator(); i.hasNext();) {
                Item it = (Item) i.next();
                names.add(it.getName() + "=" + it.getQty());
            }
            out.append("after ").append(names).append('\n');
            pm.currentTransaction().commit();
            pmf.close();
            break;
        }
        case "props": {
            PersistenceManagerFactory pmf = factory("e7://LOCAL/" + db.getPath());
            PersistenceManager pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            // Prints the props map as store left it, expected as {colour=red}.
            out.append(((Item) ((LocalTransaction) pm.currentTransaction()).lookup("root")).getProps());
            pm.currentTransaction().commit();
            pmf.close();
            break;
        }
        case "nullNote": {
            PersistenceManagerFactory pmf = factory("e7://LOCAL/" + db.getPath());
            PersistenceManager pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            Item pin = item("pin", 1);
            pin.getNotes().add("sharp");
            // A null element among strings must survive storing and a reopen, giving "[sharp,
            // null]".
            pin.getNotes().add(null);
            ((LocalTransaction) pm.currentTransaction()).bind(pin, "pin");
            pm.currentTransaction().commit();
            pmf.close();
            pmf = factory("e7://LOCAL/" + db.getPath());
            pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            out.append(((Item) ((LocalTransaction) pm.currentTransaction()).lookup("pin")).getNotes());
            pm.currentTransaction().commit();
            pmf.close();
            break;
        }
        case "t7": {
            // Gives the server name "dbserver" in the t7 URL the local address.
            System.setProperty("com.midaza.poet.server.dbserver", "127.0.0.1");
            PersistenceManagerFactory pmf = factory("t7://dbserver/" + db.getPath());
            PersistenceManager pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            Item hammer = (Item) ((LocalTransaction) pm.currentTransaction()).lookup("root");
            pm.makePersistent(item("drill", 2));
            // The disconnect happens while the transaction holds only an unflushed new object, yet
            // reading hammer, committing and querying still succeed, with drill in the list.
            DatabaseMethods.simulateDisconnect("dbserver");
            out.append(hammer.getName()).append(' ');
            pm.currentTransaction().commit();
            pm.currentTransaction().begin();
            out.append(pm.newQuery("org.odmg.OQL", "select x.name from x in Item order by x.name").execute());
            pm.currentTransaction().commit();
            pmf.close();
            // a transaction that wrote to the server before the loss (a checkpoint) can't be restored,
            // so a read in it fails
            pm = (pmf = factory("t7://dbserver/" + db.getPath())).getPersistenceManager();
            pm.currentTransaction().begin();
            hammer = (Item) ((LocalTransaction) pm.currentTransaction()).lookup("root");
            pm.makePersistent(item("vice", 1));
            ((LocalTransaction) pm.currentTransaction()).checkpoint();
            DatabaseMethods.simulateDisconnect("dbserver");
            try {
                out.append(' ').append(hammer.getName());
            } catch (JDOException e) {
                out.append("lost with the flushed transaction");
            }
            // Nothing is committed or closed after the failure, and the child simply prints and
            // exits.
            break;
        }
        case "toolkit": {
            DBService service = new DBService();
            service.openDB(db.getPath());
            // startWrite is called before the metadata reads. Field 0 of Tool is expected to be
            // "address".
            service.startWrite();
            out.append(service.getConnectionURL()).append(' ').append(service.getClassMetaData(MODEL + "Tool")
                                                                          .getFieldMetaData(0).getName()).append('\n');
            DatabaseInfo info = new DatabaseInfo();
            // DatabaseInfo is a Swing container, and its label texts are collected to find "Number
            // of objects, 3,".
            info.open(service.getConnectionURL(), new SimpleDBServiceRetriever(service));
            List labels = new ArrayList();
            collectLabels(info, labels);
            out.append(labels).append('\n');
            break;
        }
        case "errors": {
            try {
                // A database named "missing" next to the real one fails at getPersistenceManager,
                // and only the exception's simple class name is printed.
                factory("e7://LOCAL/" + new File(db.getParentFile(), "missing").getPath()).getPersistenceManager();
            } catch (JDOException e) {
                out.append(e.getClass().getSimpleName()).append('\n');
            }
            PersistenceManagerFactory pmf = factory("e7://LOCAL/" + db.getPath());
            PersistenceManager pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            try {
                // Person comes from another model and is outside the schema built from the enhance
                // path, so the check prints "true".
                pm.makePersistent(new Person("ann", 1));
                out.append("stored a class that is not in the schema\n");
            } catch (JDOException e) {
                out.append(e.getMessage().contains("is not in the schema")).append('\n');
            }
            pm.currentTransaction().rollback();
            pmf.close();
            break;
        }
        default:
            // An unknown job name ends the child with a non-zero exit, which fails the assertion
            // in run.
            throw new IllegalArgumentException(args[0]);
        }
        System.out.print(out);
    }

    /**
     * Walks the component tree depth-first in component order. JLabel is tested first, so a label
     * is recorded and not descended into, even though it is itself a Container.
     */
    private static void collectLabels(Container c, List labels) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel)
                labels.add(((JLabel) child).getText());
            else if (child instanceof Container)
                collectLabels((Container) child, labels);
        }
    }

    /**
     * Runs a main class in a new JVM of the edition and returns what it printed.
     */
    private static String run(String edition, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                                                   "-Dcom.midaza.product=" + edition, "-Djava.awt.headless=true", "-cp",
                                                   System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        // Unlike runJava, this pipes stdin and closes it at once, so a child that reads input gets
        // end of stream instead of waiting.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        p.getOutputStream().close();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static String run(String edition, String job, File db) throws Exception {
        // A job is this class's main run with the job name and the database path.
        return run(edition, PoetJobsTest.class.getName(), job, db.getPath());
    }

    /**
     * Makes the database of the test model as an application does: ptj -register -create with
     * the enhanced model classes as the enhance path.
     */
    private File database() throws Exception {
        // The folder holding the compiled, enhanced model classes.
        File model = new File(Item.class.getResource("Item.class").toURI()).getParentFile();
        File ep = new File(tmp.getRoot(), "ep");
        File pkg = new File(ep, MODEL.replace('.', '/'));
        pkg.mkdirs();
        // Files.copy without a replace option throws if the target exists, and so does
        // newFolder("dbs"), so database() can run only once per test.
        for (File f : model.listFiles())
            Files.copy(f.toPath(), new File(pkg, f.getName()).toPath());
        File dbs = tmp.newFolder("dbs");
        // The tool runs under e7 and must report the creation, and the database is the file
        // "items" in the working directory.
        String out = run("e7", Main.class.getName(), "-register", "-create", "-schema", "shop", "-database", "items",
                         "-ep", ep.getPath(), "-workingDir", dbs.getPath());
        assertTrue(out, out.contains("Created database 'items'."));
        return new File(dbs, "items");
    }

    @Test
    public void graphIsStoredInAnE7DatabaseAndReadBackInANewJvm() throws Exception {
        File db = database();
        run("e7", "store", db);
        // The second line holds saw's unset fields, its empty notes and its parent, then the
        // maker, the identity of children[0] with related "best", and the blob size.
        assertEquals("hammer 3 7 null 1234567 [1.5, 2.5] [a, null, c] city of hammer [heavy, old] null"
                     + " | saw 1 null null null null null Rome [] hammer | acme true 3\n"
                     + "extent [hammer, saw, nail] true\n"
                     + "oql [nail, hammer] [saw]\n"
                     + "rollback 3\n"
                     + "lost update refused\n"
                     + "after [hammer=4, saw=1]\n",
                     run("e7", "read", db));
    }

    @Test
    public void stringsInAMapWithoutDeclaredTypesAreStoredAndReadBack() throws Exception {
        File db = database();
        run("e7", "store", db);
        assertEquals("{colour=red}", run("e7", "props", db));
    }

    @Test
    public void aNullInAStringCollectionIsStoredAndReadBack() throws Exception {
        assertEquals("[sharp, null]", run("e7", "nullNote", database()));
    }

    @Test
    public void t7ReconnectsAfterTheServerFailedAndRestoresTheTransaction() throws Exception {
        File db = database();
        run("e7", "store", db);
        // The expected output is hammer read before the commit, the query list including drill,
        // then the message from the catch.
        assertEquals("hammer [drill, hammer, nail, saw] lost with the flushed transaction", run("t7", "t7", db));
    }

    @Test
    public void theGenericProtocolOpensTheDatabaseForTheToolkitsInfo() throws Exception {
        File db = database();
        run("e7", "store", db);
        String out = run("e7", "toolkit", db);
        // the generic scheme is the first word of the factory's vendor name, as AdapterFactory takes it
        String scheme = new LocalPersManagerFactory().getProperties().getProperty("VendorName").split(" ")[0].toLowerCase();
        assertTrue(out, out.startsWith(scheme + "://LOCAL/" + db.getCanonicalPath() + " address\n"));
        // The three objects are hammer, saw and nail, all written by store.
        assertTrue(out, out.contains("Number of objects, 3,"));
    }

    @Test
    public void aMissingDatabaseAndAClassOutsideTheSchemaAreRefused() throws Exception {
        File db = database();
        run("e7", "store", db);
        assertEquals("DatabaseNotFoundException\ntrue\n", run("e7", "errors", db));
    }
}
