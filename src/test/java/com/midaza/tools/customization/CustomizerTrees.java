package com.midaza.tools.customization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fake install trees for the customizer tests, all below one folder: a home directory (the
 * user's JBuilder directory .jbuilder9 in it), a JBuilder 9 installation, a Forte installation
 * and a product installation with its SDK jar and two .bat files.
 */
public class CustomizerTrees {

    public static final String CONFIG = "vmparam -Xmx128m\naddpath ../lib/jbuilder.jar\n";
    public static final String DEFAULT_PROJECT = "sys[0].Libraries=JUnit\n";
    public static final String BAT = "@echo off\r\n"
        + "set ROOT=%%POET_ROOT%%\r\n"
        + "set CP=%%SDK_CLASSPATH%%;%%SDK_JAR%%\r\n"
        + "set JDO=%%RT_JDO_CLASSPATH%%\r\n"
        + "set ODMG=%%RT_ODMG_CLASSPATH%%\r\n"
        + "\"%%JAVA_HOME_DIR%%\\bin\\java\" -cp \"%CP%\" %*\r\n";

    private static String dirSwitch;

    public final File root;
    public final File home;
    public final File jbuilder;
    public final File forte;
    public final File product;

    public CustomizerTrees(File root) throws IOException {
        this.root = root.getCanonicalFile();
        home = new File(this.root, "home");
        jbuilder = new File(this.root, "JBuilder9");
        forte = new File(this.root, "forte");
        product = new File(this.root, "product");
        write(config(), CONFIG);
        write(new File(jbuilder, "license.txt"), "JBuilder Enterprise 9.0 license\n");
        write(new File(jbUserDir(), "Default.jpr"), DEFAULT_PROJECT);
        write(new File(forte, "bin/ide.cfg"), "-J-Xmx96m -cp ../lib/openide.jar\n");
        new File(forte, "modules").mkdirs();
        write(sdkJar(), "not really a jar");
        write(new File(product, "bin/setenv.bat"), BAT);
        write(new File(product, "run.bat"), BAT);
    }

    public File config() {
        return new File(jbuilder, "bin/jbuilder.config");
    }

    public File jbUserDir() {
        return new File(home, ".jbuilder9");
    }

    public File sdkJar() {
        return new File(product, "lib/j2JC_SDK.jar");
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The names in dir, sorted; empty when dir is missing. */
    public static List<String> list(File dir) {
        String[] names = dir.list();
        if (names == null)
            return new ArrayList<String>();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** A main called in this JVM. */
    public interface Main {
        void run() throws Exception;
    }

    /** What main prints to standard out and standard error, together. */
    public static String output(Main main) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream both = new PrintStream(buf, true);
        System.setOut(both);
        System.setErr(both);
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString().replace("\r", "");
    }

    /** Exit code and output (stdout and stderr together) of a program run. */
    public static class Run {
        public final int code;
        public final String out;

        Run(int code, String out) {
            this.code = code;
            this.out = out;
        }
    }

    /** Runs mainClass in a new JVM on this JVM's class path, with this tree's home directory. */
    public Run run(String mainClass, String... args) throws Exception {
        return run(home, new String[0], mainClass, args);
    }

    public static Run run(File home, String[] jvmArgs, String mainClass, String... args)
            throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator
            + "java");
        command.add("-Duser.home=" + home);
        command.addAll(Arrays.asList(jvmArgs));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    /** Runs the customizer in text mode with the product directory switch and args. */
    public Run customize(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(dirSwitch(), product.getPath(),
            "-noedit"));
        all.addAll(Arrays.asList(args));
        return run(CustomizerApp.class.getName(), all.toArray(new String[0]));
    }

    /**
     * The switch that names the product directory: the first word of the usage line that the
     * customizer prints when it is started without it.
     */
    public static synchronized String dirSwitch() throws Exception {
        if (dirSwitch == null) {
            Run usage = run(new File(System.getProperty("java.io.tmpdir")), new String[0],
                CustomizerApp.class.getName(), "-noedit");
            String[] lines = usage.out.split("\r?\n");
            for (int i = 0; i + 1 < lines.length && dirSwitch == null; i++) {
                if (lines[i].startsWith("Please use the following arguments"))
                    dirSwitch = lines[i + 1].split(" ")[0];
            }
            if (dirSwitch == null || !dirSwitch.startsWith("-"))
                throw new AssertionError("no usage line in: " + usage.out);
        }
        return dirSwitch;
    }
}
