package com.midaza.tools.ptjx;

import com.midaza.tools.util.app.SystemExitException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the ptj tests share: a small application compiled with javac's default settings, and ptj
 * run as the program joins it (Main.ideMain, or a process of its own where the working directory
 * or output bound at class loading matters).
 */
public abstract class PtjFixture {
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The compiled application; a job that changes it works on a copy. */
    static File compiled;

    @BeforeClass
    public static void compileApplication() throws Exception {
        compiled = compile(shared.getRoot());
    }

    /** The application: a persistent Item, a main class, a subclass of a JDK class, an unused class. */
    static final String[][] SOURCES = {
        { "b3shop/Item.java",
          "package b3shop;\n"
          + "public class Item {\n"
          + "    static final java.util.List<Item> ALL = new java.util.ArrayList<Item>();\n"
          + "    private String name;\n"
          + "    private int count;\n"
          + "    private Item next;\n"
          + "    public Item() {}\n"
          + "    public Item(String name, int count) { this.name = name; this.count = count; }\n"
          + "    public String getName() { return name; }\n"
          + "    public void setName(String name) { this.name = name; }\n"
          + "    public int getCount() { return count; }\n"
          + "}\n" },
        { "b3shop/Shop.java",
          "package b3shop;\n"
          + "public class Shop {\n"
          + "    static class Base { String kind() { return \"base\"; } }\n"
          + "    static class Small extends Base { String kind() { return \"small\"; } }\n"
          + "    static class Large extends Base { String kind() { return \"large\"; } }\n"
          + "    public static void main(String[] args) {\n"
          + "        Base b;\n"
          + "        if (args.length > 1) b = new Large(); else b = new Small();\n"
          + "        Object item = new Item(\"x\", 1);\n"
          + "        boolean jdk = javax.xml.parsers.DocumentBuilderFactory.class.getClassLoader() == null;\n"
          + "        System.out.println(\"pc=\" + (item instanceof javax.jdo.spi.PersistenceCapable) + \" jdk=\" + jdk"
          + " + \" \" + b.kind() + \" \" + String.join(\",\", args));\n"
          + "    }\n"
          + "}\n" },
        { "b3shop/Stock.java",
          "package b3shop;\n"
          + "public class Stock extends java.util.ArrayList<Item> {}\n" },
        { "b3shop/Unused.java",
          "package b3shop;\n"
          + "class Unused {}\n" },
    };

    static final String PTJ_OPT = "[classes\\b3shop.Item]\npersistent=true\n";

    static final String PACKAGE_JDO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE jdo SYSTEM \"jdo.dtd\">\n"
        + "<jdo><package name=\"b3shop\"><class name=\"Item\"/></package></jdo>\n";

    /** Exit code and everything printed of one ptj run. */
    static class Result {
        final int code;
        final String out;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }

        public String toString() {
            return "exit " + code + ":\n" + out;
        }
    }

    /** Compiles SOURCES into dir/classes and returns that directory. */
    static File compile(File dir) throws IOException {
        File src = new File(dir, "src");
        File classes = new File(dir, "classes");
        classes.mkdirs();
        List<String> args = new ArrayList<String>(Arrays.asList(
            "-d", classes.getPath(), "-cp", System.getProperty("java.class.path")));
        for (String[] source : SOURCES) {
            File f = new File(src, source[0]);
            write(f, source[1]);
            args.add(f.getPath());
        }
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
        if (rc != 0) {
            throw new IllegalStateException("javac failed: " + rc);
        }
        return classes;
    }

    /** Runs ptj in this JVM as the Ant task and the IDEs do, through Main.ideMain. */
    static Result ptj(String... args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream capture = new PrintStream(bytes, true);
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        System.setOut(capture);
        System.setErr(capture);
        int code = 0;
        try {
            Main.ideMain(args, null);
        } catch (SystemExitException e) {
            code = e.getExitCode();
        } finally {
            System.setOut(out);
            System.setErr(err);
            // -start leaves its class loader as the thread's
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
        return new Result(code, new String(bytes.toByteArray()));
    }

    /** Runs ptj as the command does, in a process of its own in the given working directory. */
    static Result ptjProcess(File workingDir, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(workingDir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), out);
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Copies a directory tree into a new directory. */
    static File copy(File from, File to) throws IOException {
        Path source = from.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        return to;
    }

    /** A loader for classes in dir whose parent gives the JDO API and the runtime. */
    static URLClassLoader loader(File dir) throws IOException {
        return new URLClassLoader(new URL[] { dir.toURI().toURL() }, PtjFixture.class.getClassLoader());
    }
}
