/*
 * Enhances two test model classes once for the whole class, then runs ODMGApplication as a child
 * JVM for each job and checks that the expected lines appear in its output. enhanceModel copies
 * the compiled classes into a temporary folder beside a generated package.jdo and runs the
 * enhancer on that folder; run puts the folder ahead of the test class path so the child loads
 * those copies. Each job gets its own database file, named after the job, in the shared temporary
 * folder.
 */
package com.midaza.odmg.misc;

import com.midaza.tools.ptjx.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The jobs of an application that enables the ODMG binding and uses classes enhanced with
 * "ptj -enhance -odmg". The model classes are compiled by the build but named by no .jdo file of
 * it; they are enhanced here, and ODMGApplication runs in a JVM of its own, because enable()
 * sets the binding of the whole JVM.
 */
public class ODMGBindingTest {
    /**
     * A class rule, so the enhanced folder lasts through every test and is removed after the last.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File classes;

    @BeforeClass
    public static void enhanceModel() throws Exception {
        classes = tmp.newFolder("classes");
        File pkg = new File(classes, "com/midaza/model/odmg");
        pkg.mkdirs();
        for (String name : new String[] { "Holder", "Guarded" }) {
            // The compiled classes are read as resources of the test class path and copied, so the
            // enhancer works on copies in the temporary folder.
            try (InputStream in = ODMGBindingTest.class.getResourceAsStream("/com/midaza/model/odmg/" + name + ".class")) {
                Files.copy(in, new File(pkg, name + ".class").toPath());
            }
        }
        // The enhancer is given metadata naming both classes; no field details are listed.
        Files.write(new File(pkg, "package.jdo").toPath(), Arrays.asList(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<jdo>",
            "  <package name=\"com.midaza.model.odmg\">",
            "    <class name=\"Holder\"/>",
            "    <class name=\"Guarded\"/>",
            "  </package>",
            "</jdo>"));
        // -odmg selects the enhancement the application needs; -ep names the folder the child JVM
        // later loads from.
        Main.ideMain(new String[] { "-enhance", "-odmg", "-ep", classes.getPath() }, null);
    }

    private static String run(String job) throws Exception {
        File db = new File(tmp.getRoot(), job + ".ndb");
        // Uses the java launcher of the running JVM; the enhanced folder comes first on the class
        // path, so its classes are found before the compiled ones of the same name.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classes.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
            ODMGApplication.class.getName(), job, db.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so a child that writes much cannot stall
        // on a full pipe.
        p.getInputStream().transferTo(out);
        String text = out.toString();
        // A nonzero exit fails with the whole output as the message.
        assertEquals(text, 0, p.waitFor());
        return text;
    }

    private static void assertLines(String output, String... lines) {
        // The expected text must be followed by the platform line separator, so it has to end a
        // printed line; more text after it on that line fails.
        for (String line : lines)
            assertTrue("expected \"" + line + "\" in:\n" + output, output.contains(line + System.lineSeparator()));
    }

    @Test
    public void collectionFieldsComeBackAsTheOdmgTypesWithTheirElements() throws Exception {
        // The map prints as empty because the job never fills it; the bag keeps its duplicate b.
        assertLines(run("collections"),
            "list: com.midaza.odmg.util.ListOfObject [a, e]",
            "set: com.midaza.odmg.util.SetOfObject [s]",
            "bag: com.midaza.odmg.util.BagOfObject [b, b]",
            "array: com.midaza.odmg.util.ArrayOfObject [x, y]",
            "map: com.midaza.odmg.util.MapOfStringToObject {}");
    }

    @Test
    public void constraintsAreCalledAndAViolationStopsTheCommit() throws Exception {
        // "refused: true" means the exception's class equals the one the binding's runtime factory
        // makes.
        assertLines(run("constraints"),
            "made persistent: []",
            "committed: [preWrite 1]",
            "read: [postRead 1]",
            "refused: true ConstraintViolation in preStore, java.lang.IllegalArgumentException: negative value -1",
            "active: false",
            "deleted: [postRead 1, preDelete 1]");
    }

    @Test
    public void runtimeErrorsReachTheApplicationAsOdmgExceptions() throws Exception {
        assertLines(run("errors"),
            "lookup: " + WrappedODMGException.class.getName() + " org.odmg.ObjectNameNotFoundException nowhere",
            "outside: org.odmg.TransactionNotInProgressException");
    }

    @Test
    public void currentIsTheBindingOnceEnabled() throws Exception {
        // The first line shows the binding is not what BindingSupport returns until enable is
        // called.
        assertLines(run("binding"),
            "before enable: false",
            "after enable: true",
            "factory: true");
    }
}
