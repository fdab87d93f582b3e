/*
 * Runs ptj -register and related commands in child JVMs that get the e7 product property, each
 * child inside an application folder built from ptj.opt and compiled classes. The tests then check
 * exit codes, output text and the files under dbs. Two versions of the b8shop classes are compiled
 * once for the whole class, and a test copies one set in, then may copy the other over it to
 * produce a schema change. Some tests open the schema in this JVM through WorkingDirectory and
 * Schema to inspect members and inheritance. Further tests cover enhancing with -create, an Ant
 * task, and the order in which linked schemata are registered.
 */
package com.midaza.tools.registration.adapter.poet;

import com.midaza.tools.ptjx.Main;
import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaMember;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.util.WorkingDirectory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * ptj -register in the edition with a dictionary (-Dcom.midaza.product=e7), on the schema library
 * stand-in: each job runs ptj as the command does, in a process of its own, since the edition is
 * chosen once per JVM.
 */
public class RegistrationJobsTest {
    /**
     * Lives for the whole class and holds both compiled versions; tmp is new for each test.
     */
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Item has a String, an int and a reference to its own type; the schema test expects the
     * members in this order.
     */
    private static final String ITEM = "package b8shop;\n"
        + "public class Item {\n"
        + "    private String name;\n"
        + "    private int count;\n"
        + "    private Item next;\n"
        + "    public Item() {}\n"
        + "}\n";

    private static final String SPECIAL = "package b8shop;\n"
        + "public class Special extends Item {\n"
        + "    private double price;\n"
        + "    public Special() {}\n"
        + "}\n";

    /**
     * The doubled backslash writes a single backslash to the file, e.g. "[classes\b8shop.Item]".
     * Both classes are marked persistent, and Item uses the index byName on its member name.
     */
    private static final String OPTIONS = "[classes\\b8shop.Item]\npersistent=true\nuseIndexes=byName\n\n"
        + "[classes\\b8shop.Special]\npersistent=true\n\n"
        + "[indexes\\byName]\nclass=b8shop.Item\nmembers=name\n";

    /** The classes as first compiled, and with a field added to Item. */
    private static File classes, changedClasses;

    @BeforeClass
    public static void compile() throws IOException {
        classes = compile(shared.newFolder("v1"), ITEM);
        // The second version adds a long field stamp after count, which is the change the update
        // tests detect.
        changedClasses = compile(shared.newFolder("v2"), ITEM.replace("private int count;", "private int count;\n    private long stamp;"));
    }

    /**
     * Writes the sources under dir/src/b8shop and compiles them into dir/classes; with null
     * streams the compiler uses System's streams, and a result other than 0 fails the test.
     */
    private static File compile(File dir, String item) throws IOException {
        File out = new File(dir, "classes");
        out.mkdirs();
        List<String> args = new ArrayList<>(Arrays.asList("-d", out.getPath()));
        // Special is compiled together with each Item version because it extends Item.
        for (String[] source : new String[][] { { "Item.java", item }, { "Special.java", SPECIAL } }) {
            File f = new File(dir, "src/b8shop/" + source[0]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), source[1].getBytes(StandardCharsets.UTF_8));
            args.add(f.getPath());
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return out;
    }

    /** Exit code and output of one run. */
    static class Run {
        final int code;
        final String out;

        Run(int code, String out) {
            this.code = code;
            this.out = out;
        }

        /**
         * Puts the exit code first; assertRun uses this as the failure message so both code and
         * output show.
         */
        public String toString() {
            return "exit " + code + ":\n" + out;
        }
    }

    /** Runs a main class of this class path in the e7 edition, in dir, with input on stdin. */
    static Run run(File dir, String input, String mainClass, String... args) throws Exception {
        // Unlike the helper of the no-dictionary test, this passes the whole class path of this
        // JVM, and the edition property is set before the main class is named.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dcom.midaza.product=e7", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // The working directory is dir, so every relative path argument resolves inside the
        // application folder.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Writes the input and closes stdin, so a prompt reads the given line and then end of
        // stream; empty input gives end of stream at once.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Output is read fully before waitFor so the child cannot block on a full pipe.
        try (InputStream out = p.getInputStream()) {
            String text = new String(out.readAllBytes(), StandardCharsets.UTF_8);
            return new Run(p.waitFor(), text);
        }
    }

    /** An application folder with ptj.opt and the given classes, copied so that they can be swapped. */
    private File application(File classFolder) throws IOException {
        // TemporaryFolder.newFolder fails if the folder exists, so this can be called only once
        // per test.
        File app = tmp.newFolder("app");
        Files.write(new File(app, "ptj.opt").toPath(), OPTIONS.getBytes(StandardCharsets.UTF_8));
        useClasses(app, classFolder);
        return app;
    }

    private static void useClasses(File app, File classFolder) throws IOException {
        File target = new File(app, "classes/b8shop");
        target.mkdirs();
        // Copying replaces files of the same name, which lets a test swap one compiled version for
        // the other in place.
        for (File f : new File(classFolder, "b8shop").listFiles())
            Files.copy(f.toPath(), new File(target, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Asserts the exit code of a run and that its output has each text. */
    private static void assertRun(Run r, int code, String... texts) {
        assertEquals(r.toString(), code, r.code);
        for (String text : texts)
            assertTrue(r.out, r.out.contains(text));
    }

    private static Run register(File app, String input, String mode, String schema) throws Exception {
        // Every path here is relative and resolves against app: options in ptj.opt, enhance path
        // classes, databases and schemata under dbs, database name d.
        return run(app, input, Main.class.getName(), "-register", mode, "-schema", schema, "-database", "d", "-conf",
                   "ptj.opt", "-ep", "classes", "-workingDir", "dbs");
    }

    @Test
    public void createMakesTheSchemaWithClassesMembersAndInheritanceAndTheDatabase() throws Exception {
        File app = application(classes);
        Run r = register(app, "", "-create", "s");
        assertRun(r, 0, "Info: Created schema: poet://LOCAL/s",
                  "Registering in schema 's': b8shop.Item (new type)",
                  "Registering in schema 's': b8shop.Special (new type)",
                  "Info: Created database 'd'.");
        // The database is written as a single file under dbs.
        assertTrue(new File(app, "dbs/d").isFile());

        // Points the working directory at dbs so the local schema URL finds the files the child
        // wrote; the path is absolute because this JVM's directory is not app.
        new WorkingDirectory("poet").set(new File(app, "dbs").getAbsolutePath());
        Schema schema = new Schema("poet://LOCAL/s");
        schema.open(1);
        try {
            MetaClass special = (MetaClass) schema.getMetaType("b8shop.Special");
            // Item is reached through Special's base class info, which checks that the inheritance
            // was recorded.
            MetaClass item = special.getBaseClassInfo().getMetaClass();
            assertEquals("b8shop.Item", item.getClassName());
            List<String> members = new ArrayList<>();
            for (Enumeration e = item.getMetaMembers(); e.hasMoreElements();) {
                MetaMember m = (MetaMember) e.nextElement();
                members.add(m.getMemberName() + " " + m.getMemberType().getLogicalTypeName());
            }
            // The String field is stored as PtString and the reference to Item as
            // b8shop.ItemOnDemand, in declaration order.
            assertEquals(Arrays.asList("name PtString", "count int", "next b8shop.ItemOnDemand"), members);
        } finally {
            // Closed in finally so the schema is released even when an assertion fails.
            schema.close();
        }
    }

    @Test
    public void updateReportsAChangeAndVerifyExitsOneOnlyWhenThereIsOne() throws Exception {
        File app = application(classes);
        assertEquals(0, register(app, "", "-create", "s").code);
        // Verify against unchanged classes exits 0.
        assertRun(register(app, "", "-verify", "s"), 0, "b8shop.Item (already registered)");

        useClasses(app, changedClasses);
        // Dropping useIndexes removes Item's index as well, so the update below also reports an
        // index change.
        Files.write(new File(app, "ptj.opt").toPath(), OPTIONS.replace("useIndexes=byName\n", "").getBytes(StandardCharsets.UTF_8));
        // The dictionary is saved before verify, which must exit 1 for the change yet leave s.dict
        // byte for byte the same.
        byte[] dictionary = Files.readAllBytes(new File(app, "dbs/s.dict").toPath());
        assertRun(register(app, "", "-verify", "s"), 1);
        assertArrayEquals(dictionary, Files.readAllBytes(new File(app, "dbs/s.dict").toPath()));

        // the layout of a class takes in its base class: Special changes with Item
        assertRun(register(app, "", "-update", "s"), 0,
                  "b8shop.Item (new version)<memory layout changed><disk layout changed><index changed><structure changed>",
                  "b8shop.Special (new version)<memory layout changed><disk layout changed>\n",
                  "Info: Updated database 'd'.");
        // After the update, verify finds nothing left to change and exits 0.
        assertRun(register(app, "", "-verify", "s"), 0);
    }

    @Test
    public void answeringNoToQueryCommitLeavesTheSchema() throws Exception {
        File app = application(classes);
        assertEquals(0, register(app, "", "-create", "s").code);
        byte[] dictionary = Files.readAllBytes(new File(app, "dbs/s.dict").toPath());
        useClasses(app, changedClasses);
        // The child reads "n" at the prompt; the run still exits 0, but the dictionary must stay
        // as it was.
        assertRun(register(app, "n\n", "-queryCommit", "s"), 0, "Commit changes to schema 's' (y/n) ");
        assertArrayEquals(dictionary, Files.readAllBytes(new File(app, "dbs/s.dict").toPath()));
    }

    @Test
    public void createOnAnExistingAndUpdateOnAMissingSchemaFail() throws Exception {
        File app = application(classes);
        assertEquals(0, register(app, "", "-create", "s").code);
        // A second create on s fails because the first one made it.
        assertRun(register(app, "", "-create", "s"), 1, "Access to poet://LOCAL/s failed [schema s exists in ",
                  "(error -2035)].", "Error: *** Cannot create schema: poet://LOCAL/s");
        // Update on t, which was never created, fails and must not leave a dictionary file behind.
        assertRun(register(app, "", "-update", "t"), 1, "Access to poet://LOCAL/t failed [schema t not found in ",
                  "Error: *** Cannot update schema: poet://LOCAL/t");
        assertFalse(new File(app, "dbs/t.dict").exists());
    }

    @Test
    public void enhanceWithCreateRegisters() throws Exception {
        File app = application(classes);
        // The output folder for the enhanced classes is made first; one run both enhances into it
        // and registers.
        new File(app, "out").mkdir();
        Run r = run(app, "", Main.class.getName(), "-enhance", "-create", "-schema", "s", "-database", "d", "-conf",
                    "ptj.opt", "-ep", "classes", "-d", "out", "-workingDir", "dbs");
        assertRun(r, 0, "Enhanced class 'out/b8shop/Item.class'", "Registering in schema 's': b8shop.Item (new type)");
        assertTrue(new File(app, "dbs/d").isFile());
    }

    @Test
    public void antTaskWithRegisterRegisters() throws Exception {
        File app = application(classes);
        Files.write(new File(app, "build.xml").toPath(), ("<project default='register'>\n"
            + "  <taskdef name='ptj' classname='com.midaza.tools.ptj.ant.PtjAntTask'/>\n"
            + "  <target name='register'>\n"
            + "    <ptj enhance='false' register='true' regmethod='create' enhancepath='classes' optionsfile='ptj.opt'"
            + " schema='s' database='d' workingDir='dbs'/>\n"
            + "  </target>\n"
            + "</project>\n").getBytes(StandardCharsets.UTF_8));
        // Ant's main class runs from this class path, and build.xml defines the ptj task with
        // register set to create; this path reports a new class in a different form from the
        // command line.
        assertRun(run(app, "", "org.apache.tools.ant.Main", "-f", "build.xml"), 0, "b8shop.Special: <new meta type>",
                  "BUILD SUCCESSFUL");
        assertTrue(new File(app, "dbs/d").isFile());
    }

    @Test
    public void schemataAreLinkedAfterTheSchemataTheyUse() throws Exception {
        // Builds its own folder and options instead of calling application(), since this needs two
        // schemata and packages mapped to them.
        File app = tmp.newFolder("app");
        useClasses(app, classes);
        File order = new File(app, "src/b8order/Order.java");
        order.getParentFile().mkdirs();
        Files.write(order.toPath(), ("package b8order;\npublic class Order extends b8shop.Item {\n"
            + "    private b8shop.Item first;\n    public Order() {}\n}\n").getBytes(StandardCharsets.UTF_8));
        // Order is compiled against the first Item version and written into app/classes beside
        // b8shop.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes.getPath(), "-d",
            new File(app, "classes").getPath(), order.getPath()));
        // s2 comes first, and its class Order extends and refers to Item of s1
        Files.write(new File(app, "ptj.opt").toPath(), ("[schemata\\s2]\n[schemata\\s1]\n[databases\\d]\nschema=s2\n\n"
            + "[packages\\b8shop]\nschema=s1\n[packages\\b8order]\nschema=s2\n\n"
            + "[classes\\b8shop.Item]\npersistent=true\n[classes\\b8order.Order]\npersistent=true\n").getBytes(StandardCharsets.UTF_8));
        // No -schema or -database is given, so the schemata and database come from the options
        // file alone.
        Run r = run(app, "", Main.class.getName(), "-register", "-create", "-conf", "ptj.opt", "-ep", "classes",
                    "-workingDir", "dbs");
        assertRun(r, 0);
        // Item's line in s1 must come before Order's line in s2 even though s2 is listed first,
        // and no cycle may be reported.
        int base = r.out.indexOf("Registering in schema 's1': b8shop.Item (new type)");
        int derived = r.out.indexOf("Registering in schema 's2': b8order.Order (new type)");
        assertTrue(r.out, base >= 0 && derived > base);
        assertFalse(r.out, r.out.contains("cyclic"));
    }
}
