/*
 * Tests ptj -register in the edition without a dictionary by launching Main in a child JVM against
 * a temporary enhance path that holds copies of the model classes. The ptj helper drops the
 * test-classes folder from the child's class path, so the classes to register can only be found
 * through -ep. The single test runs four registrations in order against one database folder: a
 * failing create, a successful create, a repeated create and an update. It then opens the database
 * in this JVM through StoreAndReadTest.factory and GenericSupport to check which classes were
 * registered.
 */
package com.midaza.tools.registration.adapter.navajo;

import com.midaza.rt.db.StoreAndReadTest;
import com.midaza.rt.db.model.Person;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.tools.ptjx.Main;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * ptj -register for the edition without a dictionary: it creates or updates a database and
 * registers the persistent classes of the enhance path in it.
 */
public class RegistrationAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Package path of the model classes relative to their class-path root; ptj trims it off the
     * folder of Person.class, and the test rebuilds the same layout under ep.
     */
    private static final String MODEL = "com/midaza/rt/db/model";

    /**
     * Runs ptj in a new JVM whose class path lacks the test classes, so the classes to register
     * come from the enhance path only. Returns its output and, last, "exit " and its exit code.
     */
    private String ptj(String... args) throws Exception {
        File model = new File(Person.class.getResource("Person.class").toURI()).getParentFile();
        // Only MODEL's length is used, so its separators need not match the platform's; e.g.
        // ".../test-classes/com/midaza/rt/db/model" loses 22 characters and leaves
        // ".../test-classes/".
        File testClasses = new File(model.getPath().substring(0, model.getPath().length() - MODEL.length()));
        StringBuilder cp = new StringBuilder();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Entries are compared as absolute files, so a relative entry naming the test-classes
            // folder is dropped as well.
            if (!new File(e).getAbsoluteFile().equals(testClasses.getAbsoluteFile()))
                cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(e);
        }
        List cmd = new ArrayList(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(),
                                         Main.class.getName()));
        cmd.addAll(List.of(args));
        // Error output is merged into standard output, and stdin is closed at once so that any
        // read in the child sees end of input instead of blocking.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        p.getOutputStream().close();
        try (InputStream in = p.getInputStream()) {
            // All output is read before waitFor so the child cannot stall on a full pipe; the exit
            // code goes last, which lets callers check it with endsWith.
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return out + "exit " + p.waitFor();
        }
    }

    @Test
    public void createThenUpdateTheDatabase() throws Exception {
        File ep = new File(tmp.getRoot(), "ep");
        File pkg = new File(ep, MODEL);
        pkg.mkdirs();
        File model = new File(Person.class.getResource("Person.class").toURI()).getParentFile();
        // Every file of the model folder is copied, package.jdo included, into a fresh package
        // folder; plain Files.copy works because nothing is there yet.
        for (File f : model.listFiles())
            Files.copy(f.toPath(), new File(pkg, f.getName()).toPath());
        File dbs = new File(tmp.getRoot(), "dbs");
        // Slot 1 holds the mode and is filled in before each run.
        String[] register = { "-register", null, "-database", "reg", "-workingDir", dbs.getPath(),
                              "-ep", ep.getPath() };

        register[1] = "-create";
        // a create that fails, here on an index of a field that Person lacks, leaves no database
        File jdo = new File(pkg, "package.jdo");
        // If the empty Person element is not found, replace leaves the file unchanged, the create
        // succeeds and the assertion below fails.
        Files.writeString(jdo.toPath(), Files.readString(jdo.toPath()).replace("<class name=\"Person\"/>",
            "<class name=\"Person\"><extension key=\"index\" value=\"byColor\">"
            + "<extension key=\"member\" value=\"color\"/></extension></class>"));
        String out = ptj(register);
        assertTrue(out, out.contains("invalid member 'color'") && out.endsWith("exit 1"));
        File db = new File(dbs, "reg");
        assertFalse(db.exists());
        // Restores the unmodified package.jdo so the later runs see valid metadata.
        Files.copy(new File(model, "package.jdo").toPath(), jdo.toPath(), StandardCopyOption.REPLACE_EXISTING);

        out = ptj(register);
        assertTrue(out, out.contains("'reg': " + Person.class.getName() + " (new type)"));
        assertTrue(out, out.contains("Created database 'reg'.") && out.endsWith("exit 0"));
        assertTrue(db.exists());

        // A second create under the same name must fail because the database file from the
        // previous run exists.
        out = ptj(register);
        assertTrue(out, out.contains("Cannot create database: " + db.getAbsolutePath() + " exists")
            && out.endsWith("exit 1"));

        register[1] = "-update";
        out = ptj(register);
        assertTrue(out, out.contains(Person.class.getName() + " (already registered)"));
        assertTrue(out, out.contains("Updated database 'reg'."));

        // Opens the database written by the child; the factory is put in generic mode before a
        // manager is taken, and the lookups below go by class name.
        PersistenceManagerFactory pmf = StoreAndReadTest.factory(db);
        GenericSupport.setGeneric(pmf);
        try {
            PersistenceManager pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            Map classes = GenericSupport.getAllClasses(pm);
            // Guarded and Holder come from the same copied model folder, so every persistent class
            // of the enhance path is expected, not only Person.
            for (String c : new String[] { "Person", "Guarded", "Holder" })
                assertTrue(classes.toString(), classes.containsKey("com.midaza.rt.db.model." + c));
            // Registration adds classes only, so no Person object is stored.
            assertFalse(GenericSupport.getExtent(pm, Person.class.getName(), false).iterator().hasNext());
            pm.currentTransaction().commit();
        } finally {
            // Closed in finally so the database is released even when an assertion fails.
            pmf.close();
        }
    }
}
