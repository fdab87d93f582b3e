package com.midaza.tools.ptjx;

import com.midaza.product.Product;
import com.midaza.product.component.common.Generic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;
import javax.tools.ToolProvider;
import javax.transaction.Synchronization;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * One test for each job of the ptj driver, on a small application compiled with javac's
 * default settings.
 */
public class PtjJobsTest extends PtjFixture {
    /** A copy of the compiled application, for a job that changes it. */
    File classes() throws Exception {
        return copy(compiled, new File(tmp.getRoot(), "classes"));
    }

    File optFile() throws Exception {
        File opt = new File(tmp.getRoot(), "ptj.opt");
        write(opt, PTJ_OPT);
        return opt;
    }

    @Test
    public void enhanceInPlaceWithOptFileWritesTheJdoFile() throws Exception {
        File classes = classes();
        Result r = ptj("-enhance", "-conf", optFile().getPath(), "-ep", classes.getPath());
        assertEquals(r.toString(), 0, r.code);

        try (URLClassLoader l = loader(classes)) {
            assertTrue(PersistenceCapable.class.isAssignableFrom(l.loadClass("b3shop.Item")));
            assertFalse(PersistenceCapable.class.isAssignableFrom(l.loadClass("b3shop.Shop")));
        }
        String jdo = read(new File(classes, "b3shop/Item.jdo"));
        assertTrue(jdo, jdo.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE jdo SYSTEM \"jdo.dtd\">\n"));
        assertTrue(jdo, jdo.contains("generated file - do not edit!"));
        assertTrue(jdo, jdo.contains("<package name=\"b3shop\">") && jdo.contains("<class name=\"Item\">"));
        assertFalse(new File(classes, "b3shop/Shop.jdo").exists());
    }

    @Test
    public void enhanceWithJdoFilesIntoDirWritesClassesThatPassTheVerifier() throws Exception {
        File classes = classes();
        write(new File(classes, "b3shop/package.jdo"), PACKAGE_JDO);
        File out = tmp.newFolder("out");
        Result r = ptj("-enhance", "-hideDefaultConfFile", "-ep", classes.getPath(), "-d", out.getPath());
        assertEquals(r.toString(), 0, r.code);

        assertFalse("the .jdo files are the user's here", new File(out, "b3shop/Item.jdo").exists());
        try (URLClassLoader l = loader(out)) {
            // every class of a -d run is written anew; loading runs the verifier on its frames
            assertEquals("pc=true jdk=true small a", runMain(l, "b3shop.Shop", "a"));
            assertEquals("pc=true jdk=true large a,b", runMain(l, "b3shop.Shop", "a", "b"));
        }
        try (URLClassLoader l = loader(classes)) {
            assertFalse("the input stays as it was", PersistenceCapable.class.isAssignableFrom(l.loadClass("b3shop.Item")));
        }
    }

    static String runMain(ClassLoader l, String className, String... args) throws Exception {
        Method main = l.loadClass(className).getMethod("main", String[].class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            main.invoke(null, (Object) args);
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray()).trim();
    }

    @Test
    public void startRunsTheApplicationEnhancedWhileItLoads() throws Exception {
        Result r = ptj("-start", "-conf", optFile().getPath(), "-ep", compiled.getPath(), "b3shop.Shop", "a", "b");
        assertEquals(r.toString(), 0, r.code);
        // the JDK's classes are the JDK's, not the enhancing loader's
        assertTrue(r.out, r.out.contains("pc=true jdk=true large a,b"));
    }

    @Test
    public void startFailsForAClassThatIsNotThere() throws Exception {
        Result r = ptj("-start", "-conf", optFile().getPath(), "-ep", compiled.getPath(), "b3shop.Missing");
        assertEquals(r.toString(), -1, r.code);
        assertTrue(r.out, r.out.contains("ClassNotFoundException"));
    }

    @Test
    public void dependPrintsTheTreeAndEachCheckItsCount() throws Exception {
        Result r = ptj("-depend", "-ep", compiled.getPath(), "b3shop.Shop");
        assertEquals(r.toString(), 0, r.code);
        assertTrue(r.out, r.out.contains("* b3shop/Shop") && r.out.contains(".  * b3shop/Item"));
        assertTrue(r.out, r.out.contains("javax/jdo/spi/PersistenceCapable NOT FOUND"));
        assertFalse("the JDK's classes are found", r.out.contains("java/lang/String NOT FOUND"));

        // not reached from Shop: Stock, Unused
        r = ptj("-depend", "-unreachable", "-zap", "javax", "-ep", compiled.getPath(), "b3shop.Shop");
        assertEquals(r.toString(), 2, r.code);
        assertTrue(r.out, r.out.contains("UNUSED:    b3shop/Stock") && r.out.contains("UNUSED:    b3shop/Unused"));

        File twice = tmp.newFolder("twice");
        copy(new File(compiled, "b3shop"), new File(twice, "b3shop"));
        r = ptj("-depend", "-hidden", "-zap", "javax", "-ep", compiled.getPath() + File.pathSeparator + twice.getPath(), "b3shop.Shop");
        assertEquals(r.toString(), 7, r.code);

        File wrong = copy(compiled, new File(tmp.getRoot(), "wrong"));
        Files.copy(new File(compiled, "b3shop/Item.class").toPath(), new File(wrong, "b3shop/Moved.class").toPath());
        r = ptj("-depend", "-misplaced", "-zap", "javax", "-ep", wrong.getPath(), "b3shop.Shop");
        assertEquals(r.toString(), 1, r.code);
        assertTrue(r.out, r.out.contains("MISPLACED: b3shop/Item"));
    }

    @Test
    public void whichTellsWhereEachClassIs() throws Exception {
        Result r = ptjProcess(tmp.getRoot(), "-which", "-ep", compiled.getPath(), "b3shop.Item", "java.lang.String", "b3shop.None");
        assertEquals(r.toString(), 0, r.code);
        assertTrue(r.out, r.out.contains("Class 'b3shop.Item' found in '" + compiled.getPath() + "'."));
        assertTrue(r.out, r.out.contains("Class 'java.lang.String' found in 'jrt:/'."));
        assertTrue(r.out, r.out.contains("b3shop.None"));
    }

    @Test
    public void inheritPrintsTheSupertypes() throws Exception {
        Result r = ptj("-inherit", "-ep", compiled.getPath(), "b3shop.Shop$Large", "b3shop.Stock");
        assertEquals(r.toString(), 0, r.code);
        assertTrue(r.out, r.out.contains("*  class b3shop/Shop$Large\n")
            && r.out.contains(".  *  class b3shop/Shop$Base\n"));
        assertTrue(r.out, r.out.contains(".  *  class java/util/ArrayList\n")
            && r.out.contains("*  abstract class java/util/AbstractList\n")
            && r.out.contains("*  interface java/util/List\n"));
    }

    @Test
    public void fieldsListsTheFieldsOfAClass() throws Exception {
        Result r = ptj("-fields", "-ep", compiled.getPath(), "b3shop.Item");
        assertEquals(r.toString(), 0, r.code);
        assertTrue(r.out, r.out.contains("*  class b3shop/Item\n"));
        assertTrue(r.out, r.out.contains("- private java.lang.String name\n")
            && r.out.contains("- private int count\n") && r.out.contains("- private b3shop.Item next\n"));
    }

    @Test
    public void jarhelperListsTheClassesToPack() throws Exception {
        Result r = ptjProcess(tmp.getRoot(), "-jarhelper", "-ep", compiled.getPath(), "b3shop.Shop");
        assertEquals(r.toString(), 0, r.code);
        String list = r.out.substring(r.out.indexOf("b3shop."));
        assertEquals("b3shop.Item\nb3shop.Shop\nb3shop.Shop$Base\nb3shop.Shop$Large\nb3shop.Shop$Small\n", list);
    }

    @Test
    public void deployWritesTheComponentsJar() throws Exception {
        File input = projectJar();
        File jar = new File(tmp.getRoot(), "x.jar");
        Result r = ptj("-deploy", "-output", jar.getPath(), "-input", input.getPath(), "-generic");
        assertEquals(r.toString(), 0, r.code);
        assertTrue(r.out, r.out.contains(" done."));

        try (JarFile j = new JarFile(jar)) {
            assertTrue(j.getManifest().getMainAttributes().values().toString().contains(Generic.class.getName()));
            assertNotNull(j.getEntry("com/midaza/product/component/common/Generic.class"));
            assertNotNull(j.getEntry("com/midaza/rt/generic/GenericManager.class"));
            for (JarEntry e : Collections.list(j.entries())) {
                assertFalse(e.getName(), e.getName().startsWith("java") || e.getName().startsWith("org/xml")
                    || e.getName().startsWith("com/midaza/tools"));
            }
        }

        // the jar runs a j2 application with only the API jars beside it
        File classes = classes();
        assertEquals(0, ptj("-enhance", "-conf", optFile().getPath(), "-ep", classes.getPath()).code);
        URL[] path = { jar.toURI().toURL(), classes.toURI().toURL(),
            JDOHelper.class.getProtectionDomain().getCodeSource().getLocation(),
            Synchronization.class.getProtectionDomain().getCodeSource().getLocation() };
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader l = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(l);
            Properties p = new Properties();
            p.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.midaza.rt.db.LocalPersManagerFactory");
            p.setProperty("javax.jdo.option.ConnectionURL", "j2://LOCAL/" + new File(tmp.getRoot(), "shop.ndb").getAbsolutePath());
            Object pmf = call(l, "JDOHelper", null, "getPersistenceManagerFactory", p, l);
            for (int run = 0; run < 2; run++) {
                Object pm = call(l, "PersistenceManagerFactory", pmf, "getPersistenceManager");
                Object tx = call(l, "PersistenceManager", pm, "currentTransaction");
                call(l, "Transaction", tx, "begin");
                Object items = call(l, "PersistenceManager", pm, "getExtent", l.loadClass("b3shop.Item"), false);
                int count = 0;
                for (Iterator<?> i = (Iterator<?>) call(l, "Extent", items, "iterator"); i.hasNext(); i.next()) {
                    count++;
                }
                assertEquals(run, count);
                call(l, "PersistenceManager", pm, "makePersistent", l.loadClass("b3shop.Item").getConstructor(String.class, int.class).newInstance("tea", 3));
                call(l, "Transaction", tx, "commit");
                call(l, "PersistenceManager", pm, "close");
            }
            call(l, "PersistenceManagerFactory", pmf, "close");
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    /** Calls a method of a javax.jdo type as the given loader has it. */
    static Object call(ClassLoader l, String type, Object on, String name, Object... args) throws Exception {
        for (Method m : l.loadClass("javax.jdo." + type).getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
                return m.invoke(on, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    /** The jar of the project's classes: the code source of the product, jarred if a directory. */
    File projectJar() throws Exception {
        File source = new File(Product.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (source.isFile()) {
            return source;
        }
        File jar = new File(tmp.getRoot(), "project.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             Stream<Path> paths = Files.walk(source.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(p)) {
                    out.putNextEntry(new JarEntry(source.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
                    Files.copy(p, out);
                }
            }
        }
        return jar;
    }

    @Test
    public void registerDumpPrintsTheMetadata() throws Exception {
        Result r = ptj("-register", "-update", "-dump", "-conf", optFile().getPath(), "-ep", compiled.getPath());
        assertEquals(r.toString(), 0, r.code);
        assertTrue(r.out, r.out.contains("class b3shop.Item:"));
        assertTrue(r.out, r.out.contains("field name: type=java.lang.String"));
    }

    @Test
    public void helpPrintsTheUsage() {
        Result r = ptj("-help");
        assertEquals(r.toString(), 2, r.code);
        assertTrue(r.out, r.out.contains("Usage: ptj <command>"));
    }

    @Test
    public void sizeInfoFailsWithItsMessage() {
        Result r = ptj("-sizeInfo");
        assertEquals(r.toString(), 1, r.code);
        assertTrue(r.out, r.out.contains("SizeInfo currently not supported"));
    }

    @Test
    public void antTaskEnhancesAndFailsAsABuild() throws Exception {
        File classes = classes();
        File build = new File(tmp.getRoot(), "build.xml");
        // absolute paths: under Maven the system property basedir is the project's
        String paths = "enhancepath=\"" + classes + "\" optionsfile=\"" + optFile() + "\"";
        write(build, "<project name=\"b3\" default=\"enhance\">\n"
            + "  <taskdef name=\"ptj\" classname=\"com.midaza.tools.ptj.ant.PtjAntTask\"/>\n"
            + "  <target name=\"enhance\">\n"
            + "    <ptj register=\"false\" " + paths + "/>\n"
            + "  </target>\n"
            + "  <target name=\"missingDir\">\n"
            + "    <ptj register=\"false\" " + paths + " dir=\"" + new File(tmp.getRoot(), "missing") + "\"/>\n"
            + "  </target>\n"
            + "  <target name=\"onefile\">\n"
            + "    <ptj " + paths + " database=\"db\" databaseonefile=\"true\" workingdir=\"" + tmp.getRoot() + "\"/>\n"
            + "  </target>\n"
            + "</project>\n");

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Project project = antProject(build, log);
        try {
            project.executeTarget("enhance");
        } catch (BuildException e) {
            throw new AssertionError(log.toString(), e);
        }
        try (URLClassLoader l = loader(classes)) {
            assertTrue(log.toString(), PersistenceCapable.class.isAssignableFrom(l.loadClass("b3shop.Item")));
        }

        try {
            project.executeTarget("missingDir");
            fail("a failed ptj run fails the build");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exit code 1"));
        }

        try {
            project.executeTarget("onefile");
        } catch (BuildException e) {
            // the registration itself is the database's
        }
        assertFalse(log.toString(), log.toString().contains("Cannot parse switch"));
    }

    static Project antProject(File build, ByteArrayOutputStream log) {
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        project.init();
        ProjectHelper.configureProject(project, build);
        return project;
    }

    /**
     * The enhanced class hands its fields to its state manager: the getters and setters go
     * through it once it asks for them, and jdoReplaceFields/jdoProvideFields move every field.
     */
    @Test
    public void enhancedFieldsAreReadAndWrittenThroughTheStateManager() throws Exception {
        File classes = classes();
        Result r = ptj("-enhance", "-conf", optFile().getPath(), "-ep", classes.getPath());
        assertEquals(r.toString(), 0, r.code);

        final List<String> calls = new ArrayList<String>();
        StateManager sm = (StateManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { StateManager.class }, (proxy, m, args) -> {
                String name = m.getName();
                if (name.equals("replacingFlags")) {
                    return (byte) 1; // javax.jdo.spi.PersistenceCapable.LOAD_REQUIRED
                }
                if (name.equals("isLoaded")) {
                    return false;
                }
                if (name.startsWith("get") || name.startsWith("set") || name.startsWith("replacing")
                        || name.startsWith("provided")) {
                    calls.add(name + " " + args[1] + (args.length > 2 ? " " + args[args.length - 1] : ""));
                }
                switch (name) {
                    case "getStringField": return "managed";
                    case "getIntField": return 42;
                    case "replacingStringField": return "replaced";
                    case "replacingIntField": return 7;
                    case "hashCode": return 0;
                    case "equals": return proxy == args[0];
                    default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });
        try (URLClassLoader l = loader(classes)) {
            Class<?> c = l.loadClass("b3shop.Item");
            Object item = c.getConstructor(String.class, int.class).newInstance("own", 3);
            PersistenceCapable pc = (PersistenceCapable) item;
            pc.jdoReplaceStateManager(sm);
            pc.jdoReplaceFlags();

            assertEquals("managed", c.getMethod("getName").invoke(item));
            assertEquals(42, c.getMethod("getCount").invoke(item));
            c.getMethod("setName", String.class).invoke(item, "new");
            // fields are numbered in name order: count, name, next
            pc.jdoReplaceFields(new int[] { 0, 1, 2 });
            pc.jdoProvideFields(new int[] { 0, 1 });
        }
        assertEquals("[getStringField 1 own, getIntField 0 3, setStringField 1 new,"
            + " replacingIntField 0, replacingStringField 1, replacingObjectField 2,"
            + " providedIntField 0 7, providedStringField 1 replaced]", calls.toString());
    }

    /** jdoCopyFields of a persistent subclass copies the fields that the subclass declares. */
    @Test
    public void copyFieldsOfASubclassCopiesItsOwnFields() throws Exception {
        File src = tmp.newFolder("src");
        File classes = tmp.newFolder("classes");
        File part = new File(src, "b9copy/Part.java");
        File wheel = new File(src, "b9copy/Wheel.java");
        write(part, "package b9copy;\npublic class Part { String name; public Part() {} }\n");
        write(wheel, "package b9copy;\npublic class Wheel extends Part {\n    int size;\n    public Wheel() {}\n"
            + "    public Wheel(int size) { this.size = size; }\n    public int getSize() { return size; }\n}\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", classes.getPath(), part.getPath(), wheel.getPath()));
        File opt = new File(tmp.getRoot(), "ptj.opt");
        write(opt, "[classes\\b9copy.Part]\npersistent=true\n[classes\\b9copy.Wheel]\npersistent=true\n");
        Result r = ptj("-enhance", "-conf", opt.getPath(), "-ep", classes.getPath());
        assertEquals(r.toString(), 0, r.code);

        try (URLClassLoader l = loader(classes)) {
            Class<?> c = l.loadClass("b9copy.Wheel");
            Object to = c.getConstructor().newInstance();
            // field 0 is Part's name, field 1 Wheel's size
            ((PersistenceCapable) to).jdoCopyFields(c.getConstructor(int.class).newInstance(7), new int[] { 1 });
            assertEquals(7, c.getMethod("getSize").invoke(to));
        }
    }
}
